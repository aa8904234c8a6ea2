package com.example.nk

import java.util.Calendar

/** Время занятий: дни недели, разбор "ЧЧ:ММ", состояние пар и сводка дня. */
object TimeUtil {
    /** Названия дней, как их присылает сервер; индекс 0 — понедельник. */
    private val DAYS = listOf("Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье")

    /** Состояние интервала: прошёл, идёт или впереди; progress 0..100. */
    data class Timing(val state: State, val progress: Int, val text: String)

    /** Сегодняшний день недели, 0 — понедельник. */
    fun todayIndex(): Int = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7

    /** Индекс дня по названию или -1, если название незнакомое. */
    fun weekdayIndex(name: String): Int = DAYS.indexOfFirst { it.equals(name.trim(), ignoreCase = true) }

    fun todayName(): String = DAYS[todayIndex()]

    /** "08:30" -> 30600 секунд от полуночи; -1, если строку не прочесть. */
    fun parseHm(value: String): Int {
        val parts = value.trim().split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return -1
        val m = parts.getOrNull(1)?.toIntOrNull() ?: return -1
        if (parts.size != 2 || h !in 0..23 || m !in 0..59) return -1
        return h * 3600 + m * 60
    }

    /** Секунды от локальной полуночи. */
    fun nowSeconds(): Int {
        val c = Calendar.getInstance()
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)
    }

    fun timing(now: Int, start: Int, end: Int): Timing = when {
        now < start -> Timing(State.FUTURE, 0, "Через ${duration(start - now)}")
        now >= end -> Timing(State.PAST, 100, "Завершена")
        else -> Timing(State.NOW, percent(now - start, end - start), "Идёт · осталось ${duration(end - now)}")
    }

    /** Сводка дня: до занятий, во время пары, на перемене или после последней. */
    fun summary(segments: List<Segment>, now: Int): Summary {
        val list = segments.filter { it.startSec >= 0 && it.endSec > it.startSec }.sortedBy { it.startSec }
        val first = list.firstOrNull() ?: return Summary("Сегодня занятий нет", "", 0, false)
        val last = list.last()
        if (now < first.startSec) {
            return Summary("До начала занятий ${duration(first.startSec - now)}",
                "Первая: ${first.label} в ${hm(first.startSec)}", 0, false)
        }
        if (now >= last.endSec) return Summary("Занятия закончились", "Последняя: ${last.label} до ${hm(last.endSec)}", 100, false)
        list.firstOrNull { now >= it.startSec && now < it.endSec }?.let { cur ->
            return Summary("Сейчас: ${cur.label}", "До конца ${duration(cur.endSec - now)}",
                timing(now, cur.startSec, cur.endSec).progress, true)
        }
        val next = list.first { it.startSec > now }
        val breakStart = list.filter { it.endSec <= now }.maxOf { it.endSec }
        return Summary("Перемена", "Далее: ${next.label} через ${duration(next.startSec - now)}",
            percent(now - breakStart, next.startSec - breakStart), true)
    }

    private fun percent(part: Int, whole: Int): Int = (part * 100 / whole).coerceIn(0, 100)

    /** Минуты с округлением вверх: "5 мин", "1 ч 5 мин". */
    private fun duration(seconds: Int): String {
        val min = (seconds + 59) / 60
        return if (min < 60) "$min мин" else if (min % 60 == 0) "${min / 60} ч" else "${min / 60} ч ${min % 60} мин"
    }

    private fun hm(seconds: Int): String = "%02d:%02d".format(seconds / 3600, seconds / 60 % 60)
}
