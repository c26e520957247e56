package com.minevel.aiqua.sdk.inapp.precondition

import com.minevel.aiqua.sdk.inapp.ConditionEvaluator
import com.minevel.aiqua.sdk.model.LoggedEvent
import org.json.JSONObject

class PreconditionChecker(private val precondition: Precondition, private val evaluator: ConditionEvaluator) {
    /**
     * True when one of the events is the precondition's event and meets all its parameter conditions.
     */
    fun check(events: Array<LoggedEvent>): Boolean = events.any { event ->
        event.name == precondition.event &&
            precondition.params.all { evaluator.evaluate(it, event.params ?: JSONObject()) }
    }
}
