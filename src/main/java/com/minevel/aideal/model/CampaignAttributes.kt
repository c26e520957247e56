package com.minevel.aideal.model

/**
 * A campaign the server sends; badgePosition is a BadgePositionOverride string.
 */
data class CampaignAttributes(
    val campaignId: String?,
    val badgePosition: String?
)
