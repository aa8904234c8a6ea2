/*
 * Immutable pairing of a list of name strings with a list of DaySchedule values.
 */
package com.example.nk

data class TeacherResult(
    val names: List<String>,
    val days: List<DaySchedule>
)
