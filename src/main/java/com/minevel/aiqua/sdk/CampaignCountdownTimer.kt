package com.minevel.aiqua.sdk

import android.os.CountDownTimer
import com.minevel.aiqua.sdk.inapp.model.Campaign

/**
 * Waits out the campaign's delay, then displays it on the manager's current activity.
 */
class CampaignCountdownTimer(
    private val manager: InAppManager,
    private val campaign: Campaign,
    millis: Long
) : CountDownTimer(millis, 1000) {

    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        manager.currentActivity?.let { manager.displayCampaign(it, campaign, true) }
    }
}
