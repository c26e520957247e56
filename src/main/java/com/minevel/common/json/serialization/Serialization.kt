/*
 * Writes any object as a JSON string, using a fresh Gson with default settings.
 */
package com.minevel.common.json.serialization

import com.google.gson.Gson

fun serialize(any: Any): String = Gson().toJson(any)
