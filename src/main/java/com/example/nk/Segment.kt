package com.example.nk

/** Интервал расписания: подпись и границы в секундах. */
data class Segment(val label: String, val startSec: Int, val endSec: Int)
