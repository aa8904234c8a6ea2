package com.example.nk

/** Классный час: начало и конец в виде "08:00". */
data class ClassHour(val start: String, val end: String)
