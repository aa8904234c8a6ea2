/*
 * Immutable value holding subject, teacher names, audience, note and group strings.
 */
package com.example.nk

data class LessonItem(val subject: String, val teachers: List<String>, val audience: String, val note: String, val group: String)
