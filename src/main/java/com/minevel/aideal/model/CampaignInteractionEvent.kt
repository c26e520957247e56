package com.minevel.aideal.model

data class CampaignInteractionEvent(
    val campaignId: String?,
    val interaction: String?
)
