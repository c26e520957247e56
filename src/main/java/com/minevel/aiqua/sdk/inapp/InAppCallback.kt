/*
 * Lets a campaign view report being shown (onOpen) and closed (onClose).
 */
package com.minevel.aiqua.sdk.inapp

interface InAppCallback {
    fun onClose()
    fun onOpen()
}
