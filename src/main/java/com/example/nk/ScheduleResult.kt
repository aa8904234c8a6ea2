package com.example.nk

/** Неделя группы; cached — данные взяты из локального кэша. */
data class ScheduleResult(val days: List<DaySchedule>, val cached: Boolean, val meal: Meal?)
