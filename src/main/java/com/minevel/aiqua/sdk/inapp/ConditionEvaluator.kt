package com.minevel.aiqua.sdk.inapp

import org.json.JSONObject

/**
 * Compares numbers as numbers and anything else as text. A missing parameter fails.
 */
class ConditionEvaluator {
    fun evaluate(parameter: Parameter, params: JSONObject): Boolean {
        val actual = params.opt(parameter.key)?.toString() ?: return false
        val expected = parameter.value.toString()
        val a = actual.toDoubleOrNull()
        val b = expected.toDoubleOrNull()
        val compared = if (a != null && b != null) a.compareTo(b) else actual.compareTo(expected)
        return when (parameter.operator) {
            "==" -> compared == 0
            "!=" -> compared != 0
            ">" -> compared > 0
            ">=" -> compared >= 0
            "<" -> compared < 0
            "<=" -> compared <= 0
            else -> false
        }
    }
}
