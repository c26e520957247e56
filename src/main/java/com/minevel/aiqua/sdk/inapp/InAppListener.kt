package com.minevel.aiqua.sdk.inapp

interface InAppListener {
    /**
     * A null errorCode means the view closed normally.
     */
    fun onError(errorCode: String?)
    fun onClose()
    fun onPause()
}
