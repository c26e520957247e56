package com.minevel.aideal

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AttributesTest {
    private fun warnings() = ShadowLog.getLogsForTag("Minevel").size

    @Test
    fun keepsEveryFieldAndWarnsWhenBothPageTypesAreSetInEitherOrder() {
        val carts = arrayListOf(PageType.CART)
        val a = Attributes.Builder().pageType(PageType.ITEM).pageTypes(carts).loggedIn(true).itemPrice(1f).cartPrice(2f).build()
        assertEquals(listOf(PageType.ITEM, carts, true, 1f, 2f), listOf(a.pageType, a.pageTypes, a.loggedIn, a.itemPrice, a.cartPrice))
        assertEquals(1, warnings())
        Attributes.Builder().pageTypes(carts).pageType(PageType.ITEM)
        assertEquals(2, warnings())
        Attributes.Builder().pageType(PageType.ITEM).pageTypes(arrayListOf())
        assertEquals(2, warnings())
    }
}
