/*
 * The creative's id and version; either is null when its key is absent or JSON null.
 */
package com.minevel.aiqua.sdk.inapp.model

class CStudioPayload(val id: String?, val version: String?)
