/*
 * Binds the schedule screen's views once from a root view and redraws them from a week of data.
 * showDays resets everything through clear, rebuilds the day tabs with the tab listener muted, and
 * picks a starting day. selectDay then inflates that day's cards and keeps each timed card's
 * Segment in cards. tick reads day and cards to refresh per-card status, progress, dimming and
 * stroke, and the summary card, so it can be called repeatedly after a day is selected. The day's
 * meal appears as a line inside the matching pair's card, or otherwise in a separate banner.
 */
package com.example.nk

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.tabs.TabLayout

/**
 * onRefresh runs on every swipe gesture; the spinner keeps going until setLoading(false),
 * showError or showDays turns it off.
 */
class ScheduleView(root: View, onRefresh: () -> Unit) {

    /**
     * Holds the views tick updates for one timed card together with the interval it measures;
     * slots for empty lessons never become a Card.
     */
    private class Card(
        val view: MaterialCardView,
        val status: TextView,
        val progress: LinearProgressIndicator,
        val segment: Segment,
    )

    private val ctx: Context = root.context

    private val tabs: TabLayout = root.findViewById(R.id.dayTabs)
    private val refresh: SwipeRefreshLayout = root.findViewById(R.id.refresh)
    private val notice: TextView = root.findViewById(R.id.notice)
    private val summaryCard: MaterialCardView = root.findViewById(R.id.summaryCard)
    private val summaryDate: TextView = root.findViewById(R.id.summaryDate)
    private val summaryTitle: TextView = root.findViewById(R.id.summaryTitle)
    private val summarySub: TextView = root.findViewById(R.id.summarySub)
    private val summaryProgress: LinearProgressIndicator = root.findViewById(R.id.summaryProgress)
    private val mealBanner: TextView = root.findViewById(R.id.mealBanner)
    private val container: LinearLayout = root.findViewById(R.id.lessonsContainer)
    val fullPdfButton: MaterialButton = root.findViewById(R.id.fullPdfBtn)

    /**
     * The week passed to showDays; selectDay indexes into it by tab position.
     */
    private var days: List<DaySchedule> = emptyList()
    private var day: DaySchedule? = null
    /**
     * Only the cards of the selected day, rebuilt on each selectDay and read by tick.
     */
    private var cards: List<Card> = emptyList()
    private var meal: Meal? = null
    /**
     * True while showDays rebuilds tabs, so adding and selecting tabs does not fire selectDay
     * before days and the start index are settled.
     */
    private var rebuildingTabs = false

    /**
     * The literal colours are fallbacks used only when the theme does not resolve the attribute.
     */
    private val colorPrimary =
        MaterialColors.getColor(ctx, com.google.android.material.R.attr.colorPrimary, 0xFF0000FF.toInt())
    private val colorOutline =
        MaterialColors.getColor(ctx, com.google.android.material.R.attr.colorOutlineVariant, 0xFF888888.toInt())

    init {
        // Состояние дочерних view не сохраняется вместе с родителем:
        // дни перестраиваются заново при показе данных.
        root.setSaveFromParentEnabled(false)
        refresh.setOnRefreshListener { onRefresh() }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Skips the programmatic selections made during a rebuild; showDays calls
                // selectDay itself afterwards.
                if (!rebuildingTabs && tab != null) selectDay(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    fun setLoading(loading: Boolean) {
        refresh.isRefreshing = loading
    }

    /** Очищает экран и скрывает служебные блоки. */
    fun clear() {
        days = emptyList()
        day = null
        cards = emptyList()
        meal = null
        container.removeAllViews()
        tabs.visibility = View.GONE
        summaryCard.visibility = View.GONE
        mealBanner.visibility = View.GONE
        setNotice(null)
    }

    fun showError(message: String) {
        refresh.isRefreshing = false
        // clear also hides the notice, so the message is set after it.
        clear()
        setNotice(message)
    }

    /** Перерисовывает неделю; banner — текст уведомления над расписанием. */
    fun showDays(newDays: List<DaySchedule>, emptyText: String, banner: String? = null, meal: Meal? = null) {
        refresh.isRefreshing = false
        clear()
        if (newDays.isEmpty()) {
            setNotice(emptyText)
            return
        }
        days = newDays
        this.meal = meal
        setNotice(banner)

        // The flag must be raised before removeAllTabs and lowered only after the default tab is
        // selected, or each step would trigger selectDay.
        rebuildingTabs = true
        tabs.removeAllTabs()
        days.forEach { tabs.addTab(tabs.newTab().setText(it.weekday)) }
        val start = defaultDayIndex()
        tabs.getTabAt(start)?.select()
        rebuildingTabs = false

        // A single day needs no tab strip.
        tabs.visibility = if (days.size > 1) View.VISIBLE else View.GONE
        selectDay(start)
    }

    /** День по умолчанию: сегодня или ближайший следующий по дню недели. */
    private fun defaultDayIndex(): Int {
        // Picks the day whose weekday comes soonest from today, counting today as zero. Example:
        // today index 2 and days with weekday indices 0 and 4 give floorMod(-2, 7) = 5 and
        // floorMod(2, 7) = 2, so the second day wins; on ties the first listed day is kept.
        val today = TimeUtil.todayIndex()
        return days.indices.minByOrNull { i ->
            Math.floorMod(TimeUtil.weekdayIndex(days[i].weekday) - today, 7)
        } ?: 0
    }

    private fun selectDay(index: Int) {
        // An out-of-range position is ignored and leaves the current day untouched.
        val d = days.getOrNull(index) ?: return
        day = d
        container.removeAllViews()
        val inflater = LayoutInflater.from(ctx)
        val built = mutableListOf<Card>()
        var mealPlaced = false

        // The class hour, when present, is placed before the pairs as its own timed card.
        d.classHour?.let { ch ->
            val item = LessonItem(ctx.getString(R.string.class_hour), emptyList(), "", "", "")
            built.add(
                addCard(
                    inflater,
                    ctx.getString(R.string.class_hour_short),
                    ctx.getString(R.string.class_hour),
                    ch.start,
                    ch.end,
                    listOf(item)
                )
            )
        }

        for (lesson in d.lessons) {
            val label = lesson.pair.toString()
            // Empty pairs get a placeholder view but no Card, so tick and the summary never see
            // them.
            if (lesson.empty) {
                addEmptyCard(inflater, label, lesson.start, lesson.end)
            } else {
                // The meal is tied to a card by pair number; mealPlaced then keeps the banner
                // hidden.
                val mealForPair = meal?.takeIf { it.pair == lesson.pair }
                if (mealForPair != null) mealPlaced = true
                built.add(
                    addCard(
                        inflater,
                        label,
                        ctx.getString(R.string.pair_fmt, label),
                        lesson.start,
                        lesson.end,
                        lesson.items,
                        mealAfter = mealForPair
                    )
                )
            }
        }

        // cards must be assigned before tick, which reads them for both the cards and the summary.
        cards = built
        updateMealBanner(mealPlaced)
        tick()
    }

    /** Добавляет карточку; [mealAfter], если задано, показывается строкой
     *  обеда внутри неё, а не отдельной карточкой. */
    private fun addCard(
        inflater: LayoutInflater,
        badge: String,
        title: String,
        start: String,
        end: String,
        items: List<LessonItem>,
        mealAfter: Meal? = null,
    ): Card {
        // Inflated without attaching so the container's layout params apply; the view is added
        // explicitly further down.
        val view = inflater.inflate(R.layout.item_lesson, container, false) as MaterialCardView
        GlassStyle.styleCard(view)
        view.findViewById<TextView>(R.id.pairNumber).text = badge
        // The time range is shown only when both ends are present.
        view.findViewById<TextView>(R.id.timeText).text =
            if (start.isNotEmpty() && end.isNotEmpty()) "$start – $end" else ""

        val rows = view.findViewById<LinearLayout>(R.id.itemsContainer)
        items.forEach { rows.addView(buildRow(inflater, rows, it)) }

        val mealLine = view.findViewById<TextView>(R.id.mealLine)
        if (mealAfter != null) {
            mealLine.text = mealInlineText(mealAfter)
            mealLine.visibility = View.VISIBLE
        } else {
            mealLine.visibility = View.GONE
        }

        container.addView(view)

        return Card(
            view = view,
            status = view.findViewById(R.id.statusText),
            progress = view.findViewById(R.id.progress),
            segment = Segment(title, TimeUtil.parseHm(start), TimeUtil.parseHm(end))
        )
    }

    private fun addEmptyCard(inflater: LayoutInflater, badge: String, start: String, end: String) {
        val view = inflater.inflate(R.layout.item_lesson_empty, container, false)
        view.findViewById<TextView>(R.id.emptyPairNumber).text = badge
        view.findViewById<TextView>(R.id.emptyTimeText).text =
            if (start.isNotEmpty() && end.isNotEmpty()) "$start – $end" else ""
        container.addView(view)
    }

    /** Строка обеда внутри карточки: со временем, если оно известно, иначе короткая. */
    private fun mealInlineText(m: Meal): String =
        if (m.time.isNullOrEmpty()) ctx.getString(R.string.meal_inline_short)
        else ctx.getString(R.string.meal_inline, m.time)

    /** Отдельный баннер — только когда обед не попал ни к одной паре.
     *  Иначе обед показан строкой в карточке пары. */
    private fun updateMealBanner(mealPlaced: Boolean) {
        val m = meal
        val text = when {
            // No banner when there is no meal, when it is already inline, or when it has neither a
            // pair nor a time. Example: meal at pair 3 with time set but no non-empty pair 3 that
            // day yields the pair-and-time banner.
            m == null || mealPlaced || (m.pair == null && m.time == null) -> null
            m.pair == null -> ctx.getString(R.string.meal_banner_time, m.time)
            m.time == null -> ctx.getString(R.string.meal_banner_pair_no_time, m.pair)
            else -> ctx.getString(R.string.meal_banner_pair, m.pair, m.time)
        }
        if (text.isNullOrEmpty()) {
            mealBanner.visibility = View.GONE
        } else {
            mealBanner.text = text
            mealBanner.visibility = View.VISIBLE
        }
    }

    private fun buildRow(inflater: LayoutInflater, parent: LinearLayout, item: LessonItem): View {
        val row = inflater.inflate(R.layout.item_lesson_row, parent, false)
        row.findViewById<TextView>(R.id.subject).text = item.subject

        val details = mutableListOf<String>()
        // Details are added in a fixed order, group, teachers, room, note, and joined with
        // bullets.
        if (item.group.isNotEmpty()) details.add("гр. ${item.group}")
        if (item.teachers.isNotEmpty()) details.add(item.teachers.joinToString(", "))
        if (item.audience.isNotEmpty()) details.add("ауд. ${item.audience}")
        if (item.note.isNotEmpty()) {
            // Any note starting with the prefix "зам" is shown as the single word "замена".
            details.add(if (item.note.startsWith("зам")) "замена" else item.note)
        }

        val tv = row.findViewById<TextView>(R.id.details)
        tv.text = details.joinToString(" • ")
        // A row with no details shows only the subject.
        tv.visibility = if (details.isEmpty()) View.GONE else View.VISIBLE
        return row
    }

    /** Перерисовать прогресс и подсветку карточек в соответствии со временем. */
    fun tick() {
        // Does nothing before a day is selected or after clear.
        val d = day ?: return
        val now = TimeUtil.nowSeconds()
        // Live timing applies only when the selected tab is today's weekday.
        val live = d.weekday == TimeUtil.todayName()

        cards.forEach { c ->
            val s = c.segment
            // For non-live days or unusable intervals the status and bar are hidden and full
            // opacity restored; the stroke is left as is.
            if (!live || s.startSec < 0 || s.endSec <= s.startSec) {
                c.status.visibility = View.GONE
                c.progress.visibility = View.GONE
                c.view.alpha = 1f
                return@forEach
            }
            val t = TimeUtil.timing(now, s.startSec, s.endSec)
            c.status.visibility = View.VISIBLE
            c.progress.visibility = View.VISIBLE
            c.status.text = t.text
            c.progress.setProgressCompat(t.progress, false)

            // Finished cards are dimmed; the current one gets a 2dp primary-coloured stroke, the
            // rest 1dp outline.
            c.view.alpha = if (t.state == State.PAST) 0.55f else 1f
            val current = t.state == State.NOW
            c.view.strokeWidth = dp(if (current) 2 else 1)
            c.view.setStrokeColor(if (current) colorPrimary else colorOutline)
        }

        // Date and week type are joined, dropping whichever is empty.
        summaryDate.text = listOf(d.date, d.weekType).filter { it.isNotEmpty() }.joinToString(" • ")
        summaryDate.visibility =
            if (summaryDate.text.isEmpty()) View.GONE else View.VISIBLE

        if (live) {
            // The summary is computed over every timed card, including the class hour.
            val s = TimeUtil.summary(cards.map { it.segment }, now)
            summaryTitle.text = s.title
            summarySub.text = s.subtitle
            summarySub.visibility = if (s.subtitle.isEmpty()) View.GONE else View.VISIBLE
            summaryProgress.visibility = if (s.showProgress) View.VISIBLE else View.GONE
            summaryProgress.setProgressCompat(s.progress, false)
        } else {
            // On other days the summary names the shown day and today instead of live progress.
            summaryTitle.text = ctx.getString(R.string.schedule_for_day, d.weekday)
            summarySub.text = ctx.getString(R.string.today_is, TimeUtil.todayName())
            summarySub.visibility = View.VISIBLE
            summaryProgress.visibility = View.GONE
        }
        summaryCard.visibility = View.VISIBLE
    }

    private fun setNotice(text: String?) {
        notice.text = text ?: ""
        notice.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Converts dp to pixels by truncation; at density 2.75, 2dp becomes 5 px.
     */
    private fun dp(v: Int): Int =
        (v * ctx.resources.displayMetrics.density).toInt()
}
