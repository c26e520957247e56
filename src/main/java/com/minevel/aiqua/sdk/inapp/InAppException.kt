/*
 * Thrown while building a campaign view, e.g. for an unloadable card image.
 */
package com.minevel.aiqua.sdk.inapp

class InAppException(message: String) : Exception(message)
