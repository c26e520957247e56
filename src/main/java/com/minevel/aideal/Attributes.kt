/*
 * Carries shared details of the current screen, such as page type, login state and prices, in an
 * immutable Attributes that can only be built through the nested Builder. Each setter stores its
 * value and returns the same Builder, so calls chain in any order. build copies whatever was set
 * and leaves every unset field null. Setting pageType together with a non-empty pageTypes only
 * logs a warning, and both values still reach the built object.
 */
package com.minevel.aideal

import com.minevel.common.MinevelLogger

/**
 * Used for share info of current activity, for example, page type and login status.
 */
class Attributes private constructor(
    val pageType: PageType?,
    val pageTypes: ArrayList<PageType>?,
    val loggedIn: Boolean?,
    val itemPrice: Float?,
    val cartPrice: Float?
) {
    class Builder {
        private var pageType: PageType? = null
        private var pageTypes: ArrayList<PageType>? = null
        private var loggedIn: Boolean? = null
        private var itemPrice: Float? = null
        private var cartPrice: Float? = null

        fun pageType(type: PageType?): Builder {
            this.pageType = type
            checkIfPageTypeAndPageTypesSetSimultaneously()
            return this
        }

        fun pageTypes(types: ArrayList<PageType>?): Builder {
            this.pageTypes = types
            checkIfPageTypeAndPageTypesSetSimultaneously()
            return this
        }

        fun loggedIn(isLogIn: Boolean?): Builder {
            this.loggedIn = isLogIn
            return this
        }

        fun itemPrice(price: Float?): Builder {
            this.itemPrice = price
            return this
        }

        fun cartPrice(price: Float?): Builder {
            this.cartPrice = price
            return this
        }

        fun build(): Attributes {
            return Attributes(
                pageType,
                pageTypes,
                loggedIn,
                itemPrice,
                cartPrice
            )
        }

        /**
         * Runs after either page setter, so the warning fires whichever of the two is set second;
         * a null or empty pageTypes never triggers it.
         */
        private fun checkIfPageTypeAndPageTypesSetSimultaneously() {
            if (pageType != null && pageTypes?.isNotEmpty() == true) {
                MinevelLogger.w("pageTypes and pageType cannot be set to AiDeal.Attributes at the same time")
            }
        }
    }
}
