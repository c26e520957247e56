package com.minevel.aideal

/**
 * The kind of page an activity shows, as told through Attributes: an item's page or the cart.
 */
enum class PageType {
    ITEM,
    CART
}
