/*
 * Names where a badge sits: three fixed corners, a default, or Custom x/y coordinates. It also
 * converts these positions to and from short position strings.
 */
package com.minevel.aideal

sealed class BadgePositionOverride {

    object DEFAULT : BadgePositionOverride()
    object TopRight : BadgePositionOverride()
    object BottomRight : BadgePositionOverride()
    object BottomLeft : BadgePositionOverride()
    class Custom(val x: Float, val y: Float) : BadgePositionOverride()

    companion object {

        fun fromString(badgePosition: String): BadgePositionOverride = when(badgePosition) {
            "left_bottom" -> BottomLeft
            "right_top" -> TopRight
            "right_bottom" -> BottomRight
            else -> DEFAULT
        }
    }

    /**
     * DEFAULT prints as left_bottom, so it parses back as BottomLeft. Custom prints without its
     * coordinates, so it parses back as DEFAULT.
     */
    override fun toString(): String {
        return when (this) {
            is BottomLeft -> "left_bottom"
            is BottomRight -> "right_bottom"
            is TopRight -> "right_top"
            is Custom -> "Custom"
            else -> "left_bottom"
        }
    }
}
