package com.minevel.aideal.model

import com.minevel.aideal.Attributes

/**
 * What SocketClient sends with "init": the user's ids and the page's Attributes.
 */
data class InitData(
    val aiDealUuid: String?,
    val aiDealUsid: String?,
    val attributes: Attributes?
)
