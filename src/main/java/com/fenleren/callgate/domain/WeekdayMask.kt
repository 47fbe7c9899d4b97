/*
 * Encodes a set of weekdays as one integer, with Monday in bit 0 through Sunday in bit 6, and
 * turns days and masks into display labels.
 */
package com.fenleren.callgate.domain

import java.time.DayOfWeek

object WeekdayMask {
    const val MONDAY = 1 shl 0
    const val TUESDAY = 1 shl 1
    const val WEDNESDAY = 1 shl 2
    const val THURSDAY = 1 shl 3
    const val FRIDAY = 1 shl 4
    const val SATURDAY = 1 shl 5
    const val SUNDAY = 1 shl 6
    /**
     * EVERY_DAY is 127, the low seven bits all set.
     */
    const val EVERY_DAY = MONDAY or TUESDAY or WEDNESDAY or THURSDAY or FRIDAY or SATURDAY or SUNDAY

    fun bit(day: DayOfWeek): Int = when (day) {
        DayOfWeek.MONDAY -> MONDAY
        DayOfWeek.TUESDAY -> TUESDAY
        DayOfWeek.WEDNESDAY -> WEDNESDAY
        DayOfWeek.THURSDAY -> THURSDAY
        DayOfWeek.FRIDAY -> FRIDAY
        DayOfWeek.SATURDAY -> SATURDAY
        DayOfWeek.SUNDAY -> SUNDAY
    }

    /**
     * Tuesday and Thursday share "T", and Saturday and Sunday share "S", so a label alone does not
     * identify its day.
     */
    fun shortLabel(day: DayOfWeek): String = when (day) {
        DayOfWeek.MONDAY -> "M"
        DayOfWeek.TUESDAY -> "T"
        DayOfWeek.WEDNESDAY -> "W"
        DayOfWeek.THURSDAY -> "T"
        DayOfWeek.FRIDAY -> "F"
        DayOfWeek.SATURDAY -> "S"
        DayOfWeek.SUNDAY -> "S"
    }

    /**
     * Masks 127 and 0 get fixed text. Any other mask lists its set days from Monday to Sunday, so
     * 5 (bits 0 and 2) gives "Monday · Wednesday". Bits above 6 are never read, so 255 lists all
     * seven days instead of "Every day".
     */
    fun fullLabel(mask: Int): String = when (mask) {
        EVERY_DAY -> "Every day"
        0 -> "No days"
        else -> DayOfWeek.entries
            .filter { (mask and bit(it)) != 0 }
            .joinToString(" · ") { it.name.lowercase().replaceFirstChar { first -> first.uppercase() } }
    }
}
