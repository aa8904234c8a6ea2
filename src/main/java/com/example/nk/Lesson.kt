/*
 * Immutable value holding a pair number, start and end strings, LessonItem entries, and an empty
 * flag that defaults to false.
 */
package com.example.nk

data class Lesson(val pair: Int, val start: String, val end: String, val items: List<LessonItem>, val empty: Boolean = false)
