/*
 * Covers the schedule screen. A new device picks a course and group through dialogs. A saved group
 * opens on today's tab and shows its week from cache while the server is down. ScheduleView is
 * also filled directly with hand-built days, to check cards, empty pairs, the meal line and the
 * banners.
 */
package com.example.nk

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ScheduleTest : AppTest() {
    @Test
    fun freshDevicePicksCourseAndGroupThenSeesItsWeek() {
        // With no group set, the course picker opens and the notice asks for a group first.
        launch()
        assertEquals(listOf("Выберите курс", "1 курс", "2 курс"), texts())
        assertEquals(string(R.string.pick_group_first), app.findViewById<TextView>(R.id.notice).text)
        tap("1 курс")
        tap("ИС-11")
        assertEquals(string(R.string.group_saved), toast())
        // me works here because the app stored its own device_id.
        assertEquals("ИС-11", me().group)
        assertEquals(6, app.findViewById<TabLayout>(R.id.dayTabs).tabCount)
        tap(string(R.string.nav_profile))
        assertEquals(Screen.PROFILE, screen())
        assertEquals("Группа ИС-11", app.findViewById<TextView>(R.id.profileGroup).text)
        assertEquals(string(R.string.nick_not_set), app.findViewById<TextView>(R.id.profileNick).text)
    }

    @Test
    fun savedGroupShowsTodayFirstAndTheCachedWeekOffline() {
        launch("ПК-12")
        val tabs = app.findViewById<TabLayout>(R.id.dayTabs)
        assertEquals(6, tabs.tabCount)
        // Monday..Saturday: today, or Monday after a Sunday
        assertEquals(TimeUtil.todayIndex() % 6, tabs.selectedTabPosition)
        assertTrue(texts().contains("Группа ПК-12"))
        // Relaunching without a group keeps the saved device id, so the week must come from cache
        // under the offline banner.
        server.stop()
        launch()
        assertEquals(6, app.findViewById<TabLayout>(R.id.dayTabs).tabCount)
        assertEquals(string(R.string.offline_banner), app.findViewById<TextView>(R.id.notice).text)
    }

    @Test
    fun scheduleViewShowsCardsEmptyPairsAndTheMeal() {
        // Inflated with the app theme, without an activity.
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Nk)
        val root = LayoutInflater.from(ctx).inflate(R.layout.layout_schedule_view, null)
        val view = ScheduleView(root) {}
        val item = LessonItem("Математика", listOf("Иванова А. П."), "301", "замена по приказу", "")
        val lessons = listOf(Lesson(1, "08:30", "10:00", listOf(item)), Lesson(2, "10:10", "11:40", emptyList(), empty = true),
            Lesson(3, "12:20", "13:50", listOf(item)))
        // Both days share the class hour and three pairs, with the second pair marked empty.
        val days = listOf("Понедельник", "Вторник").map { DaySchedule(it, "15.12", "числитель", ClassHour("08:00", "08:25"), lessons) }
        fun <T : View> find(id: Int) = root.findViewById<T>(id)
        val cards = find<LinearLayout>(R.id.lessonsContainer)

        view.showDays(days, "пусто", "баннер", Meal(3, "13:50"))
        assertEquals(2, find<TabLayout>(R.id.dayTabs).tabCount)
        assertEquals(4, cards.childCount) // class hour and three pairs
        // Children are the class hour card and then pairs one to three, so index 2 is the empty
        // pair showing its number.
        assertEquals("2", cards.getChildAt(2).findViewById<TextView>(R.id.emptyPairNumber).text)
        // The expected details line keeps only замена from the item's longer note text.
        assertEquals("Иванова А. П. • ауд. 301 • замена", cards.getChildAt(1).findViewById<TextView>(R.id.details).text)
        // With a meal time, the meal appears inside the pair 3 card and the separate banner stays
        // hidden.
        assertEquals(View.VISIBLE, cards.getChildAt(3).findViewById<View>(R.id.mealLine).visibility)
        assertEquals(View.GONE, find<View>(R.id.mealBanner).visibility)
        assertEquals("баннер", find<TextView>(R.id.notice).text)

        // With no banner text the notice hides; a meal with no time moves into the banner, which
        // names only the pair.
        view.showDays(days, "пусто", null, Meal(2, null))
        assertEquals(ctx.getString(R.string.meal_banner_pair_no_time, 2), find<TextView>(R.id.mealBanner).text)
        assertEquals(View.GONE, find<View>(R.id.notice).visibility)

        // An empty week shows the empty text and removes every card.
        view.showDays(emptyList(), "пусто")
        assertEquals("пусто", find<TextView>(R.id.notice).text)
        assertEquals(0, cards.childCount)
    }
}
