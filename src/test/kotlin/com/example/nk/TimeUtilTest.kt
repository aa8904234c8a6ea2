/*
 * Checks TimeUtil on fixed inputs: "HH:mm" parsed into seconds since midnight, weekday names
 * turned into indexes, one segment's state, progress and label at a given second, and the day's
 * summary over a list of segments.
 */
package com.example.nk

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeUtilTest {
    /**
     * Gives seconds since midnight, the unit parseHm returns: hm(8, 30) = 30600.
     */
    private fun hm(h: Int, m: Int) = h * 3600 + m * 60

    @Test
    fun parseHmAndWeekdays() {
        assertEquals(hm(8, 30), TimeUtil.parseHm("08:30"))
        listOf("", "8.30", "25:00", "08:61", "08:30:00").forEach { assertEquals(it, -1, TimeUtil.parseHm(it)) }
        assertEquals(2, TimeUtil.weekdayIndex("Среда"))
        assertEquals(-1, TimeUtil.weekdayIndex("Выходной"))
    }

    @Test
    fun timingStatesAndProgress() {
        // 3900 s before the start is 65 min, written as "1 ч 5 мин".
        assertEquals(TimeUtil.Timing(State.FUTURE, 0, "Через 1 ч 5 мин"), TimeUtil.timing(0, 3900, 9000))
        assertEquals(State.NOW to 50, TimeUtil.timing(250, 200, 300).let { it.state to it.progress })
        assertEquals(TimeUtil.Timing(State.PAST, 100, "Завершена"), TimeUtil.timing(300, 200, 300))
    }

    @Test
    fun summaryBeforeDuringBetweenAndAfter() {
        // The list is out of order and holds a segment starting at -1, so the expected "Первая: 1
        // пара" needs summary to go by start time, not by list order.
        val pairs = listOf(Segment("2 пара", hm(10, 10), hm(11, 40)), Segment("1 пара", hm(8, 30), hm(10, 0)), Segment("?", -1, 0))
        assertEquals(Summary("До начала занятий 30 мин", "Первая: 1 пара в 08:30", 0, false), TimeUtil.summary(pairs, hm(8, 0)))
        assertEquals(Summary("Сейчас: 1 пара", "До конца 45 мин", 50, true), TimeUtil.summary(pairs, hm(9, 15)))
        assertEquals(Summary("Перемена", "Далее: 2 пара через 5 мин", 50, true), TimeUtil.summary(pairs, hm(10, 5)))
        assertEquals("Занятия закончились", TimeUtil.summary(pairs, hm(11, 40)).title)
        assertEquals("Сегодня занятий нет", TimeUtil.summary(emptyList(), 0).title)
    }
}
