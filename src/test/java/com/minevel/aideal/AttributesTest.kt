/*
 * Checks that Attributes.Builder keeps every field it is given. It also checks that one warning is
 * logged under the Minevel tag each time pageType and a non-empty pageTypes are both set,
 * whichever is set second.
 */
package com.minevel.aideal

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AttributesTest {
    /**
     * Each entry joins the level and the text, so one comparison checks both.
     */
    private fun warnings() = ShadowLog.getLogsForTag("Minevel").map { "${it.type} ${it.msg}" }
    private val warning = "${Log.WARN} pageTypes and pageType cannot be set to AiDeal.Attributes at the same time"

    @Test
    fun keepsEveryFieldAndWarnsWhenBothPageTypesAreSetInEitherOrder() {
        val carts = arrayListOf(PageType.CART)
        val a = Attributes.Builder().pageType(PageType.ITEM).pageTypes(carts).loggedIn(true).itemPrice(1f).cartPrice(2f).build()
        assertEquals(listOf(PageType.ITEM, carts, true, 1f, 2f), listOf(a.pageType, a.pageTypes, a.loggedIn, a.itemPrice, a.cartPrice))
        assertEquals(listOf(warning), warnings())
        // There is no build call here, so the warning is logged before build.
        Attributes.Builder().pageTypes(carts).pageType(PageType.ITEM)
        assertEquals(listOf(warning, warning), warnings())
        // An empty pageTypes adds no warning, so the count stays at two.
        Attributes.Builder().pageType(PageType.ITEM).pageTypes(arrayListOf())
        assertEquals(listOf(warning, warning), warnings())
    }
}
