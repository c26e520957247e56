/*
 * Wraps one campaign from the payload's entries array.
 */
package com.minevel.aiqua.sdk.inapp.model

class CampaignEntry(val campaign: Campaign)
