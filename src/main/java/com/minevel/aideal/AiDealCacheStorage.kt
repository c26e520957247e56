package com.minevel.aideal

import android.content.Context

/**
 * The strings AiDeal keeps for the app, in its SharedPreferences.
 */
internal class AiDealCacheStorage(context: Context) {

    companion object {
        const val PREFERENCES = "aideal"
    }

    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun getString(key: String): String? = preferences.getString(key, null)
}
