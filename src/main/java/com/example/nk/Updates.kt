package com.example.nk

/** Ответ /updates: новые объявления и версия расписания. */
data class Updates(
    val lastId: Int,
    val broadcasts: List<Broadcast>,
    val scheduleVersion: String,
    val scheduleLabel: String
)
