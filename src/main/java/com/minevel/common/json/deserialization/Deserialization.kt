/*
 * Reads JSON from the reader into a new instance of the given class, using a fresh Gson.
 */
package com.minevel.common.json.deserialization

import com.google.gson.Gson
import java.io.Reader
import kotlin.reflect.KClass

fun <T : Any> deserialize(reader: Reader, type: KClass<T>): T = Gson().fromJson(reader, type.java)
