package com.example.nk

/** Разделы приложения; index — порядковый номер раздела. */
enum class Screen(val index: Int) {
    /**
     * Indices run from 0 to 8 in declaration order, with no gaps.
     */
    SCHEDULE(0),
    TEACHERS(1),
    TEACHER_RESULT(2),
    PDF(3),
    PROFILE(4),
    SETTINGS(5),
    ADMIN(6),
    BANNED(7),
    ADMIN_USERS(8),
}
