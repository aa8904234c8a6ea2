package com.example.nk

/** Курс и его группы, как их отдаёт /groups. */
data class CourseGroups(val course: Int, val groups: List<String>)
