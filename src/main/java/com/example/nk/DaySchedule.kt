package com.example.nk

/** День расписания; classHour — классный час, если он есть. */
data class DaySchedule(
    val weekday: String,
    val date: String,
    val weekType: String,
    val classHour: ClassHour?,
    val lessons: List<Lesson>
)
