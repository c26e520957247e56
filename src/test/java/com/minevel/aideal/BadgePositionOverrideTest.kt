/*
 * Checks BadgePositionOverride's mapping in both directions. fromString maps the three corner
 * strings and gives DEFAULT for anything else, "Custom" included. toString gives the corner
 * strings, "Custom" for any Custom, and left_bottom for DEFAULT.
 */
package com.minevel.aideal

import com.minevel.aideal.BadgePositionOverride.BottomLeft
import com.minevel.aideal.BadgePositionOverride.BottomRight
import com.minevel.aideal.BadgePositionOverride.Custom
import com.minevel.aideal.BadgePositionOverride.DEFAULT
import com.minevel.aideal.BadgePositionOverride.TopRight
import org.junit.Assert.assertEquals
import org.junit.Test

class BadgePositionOverrideTest {
    @Test
    fun mapsStringsAsItsCommentsSay() {
        assertEquals(listOf(BottomLeft, TopRight, BottomRight, DEFAULT, DEFAULT),
            listOf("left_bottom", "right_top", "right_bottom", "Custom", "top").map { BadgePositionOverride.fromString(it) })
        assertEquals(listOf("left_bottom", "right_bottom", "right_top", "Custom", "left_bottom"),
            listOf(BottomLeft, BottomRight, TopRight, Custom(1f, 2f), DEFAULT).map { it.toString() })
    }
}
