/*
 * Runs the whole app in one activity: a ViewFlipper holds the sections, show switches between them
 * and renderBar keeps the title, subtitle and selected bottom item in step, while onProfile
 * rebuilds the bottom bar from the user's flags. Startup initialises Api, applies the saved theme
 * and shows the saved profile, then one coroutine fetches the current user, checks announcements
 * and the schedule version, and loads the schedule when that check did not already. Group and
 * teacher schedules, the PDF viewer, settings and the ban screen keep their state in fields here;
 * network calls run in scope on the main dispatcher. AdminUi gets this activity as its Host.
 */
package com.example.nk

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Главный экран: верхняя панель, разделы в ViewFlipper и нижняя навигация. */
class MainActivity : AppCompatActivity(), AdminUi.Host {
    /**
     * SupervisorJob keeps one failed child from cancelling the others; the scope is cancelled in
     * onDestroy.
     */
    override val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var flipper: ViewFlipper
    private lateinit var nav: LinearLayout
    private lateinit var schedule: ScheduleView
    private lateinit var teacherSchedule: ScheduleView
    private lateinit var admin: AdminUi
    private var screen = Screen.SCHEDULE
    /**
     * Set by checkUpdates and shown over the schedule when the result did not come from cache.
     */
    private var scheduleBanner: String? = null
    /**
     * Null means not loaded yet; opening the teachers screen loads only while it is null, so a
     * failed load is retried on the next visit.
     */
    private var teachers: List<String>? = null
    private var teacherName = ""
    /**
     * Either full or meals; it picks the PDF title and the selected bottom item.
     */
    private var pdfKind = "full"
    private var pdf: PdfRenderer? = null
    private var pdfFile: ParcelFileDescriptor? = null
    /**
     * Zero-based index of the shown page.
     */
    private var pdfPage = 0
    private var updateUrl = AppUpdate.PAGE_URL
    /**
     * Kept as a field so onDestroy can tell whether Api still holds this instance's callback;
     * showBanned runs on the UI thread because it touches views.
     */
    private val onBanned: (String) -> Unit = { reason -> runOnUiThread { showBanned(reason) } }

    /** Живой статус сегодняшних пар обновляется раз в минуту, пока виден экран расписания. */
    private val ticker = object : Runnable {
        // The tick happens only on the schedule screen, but the runnable re-posts itself every
        // minute until onPause removes it.
        override fun run() {
            if (screen == Screen.SCHEDULE) schedule.tick()
            handler.postDelayed(this, 60_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Api.init(this)
        // The night mode is set before super.onCreate so the activity is created in the saved
        // theme.
        AppCompatDelegate.setDefaultNightMode(AppSettings.themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        flipper = findViewById(R.id.flipper)
        nav = findViewById(R.id.navContainer)
        // The lambda is the retry action and reloads the group schedule.
        schedule = ScheduleView(findViewById(R.id.scheduleMain)) { loadSchedule() }
        teacherSchedule = ScheduleView(findViewById(R.id.scheduleTeacher)) { openTeacher(teacherName) }
        schedule.fullPdfButton.setOnClickListener { openPdf("full") }
        teacherSchedule.fullPdfButton.setOnClickListener { openPdf("full") }
        // Created after setContentView because AdminUi looks up its views in its constructor.
        admin = AdminUi(this, this)
        setupProfile()
        setupTeachers()
        setupPdf()
        setupSettings()
        click(R.id.settingsBtn) { show(Screen.SETTINGS) }
        click(R.id.bannedRetryBtn) { retryBan() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = back()
        })
        val root: View = findViewById(R.id.root)
        GlassStyle.applyToActivity(root)
        GlassStyle.installAutoStyler(root)
        // The saved profile builds the bottom bar before show, which marks the selected item on
        // it.
        onProfile(savedProfile())
        // After the theme recreates the activity, the settings screen is shown again.
        show(if (savedInstanceState?.getBoolean("settings") == true) Screen.SETTINGS else Screen.SCHEDULE)

        Api.onBanned = onBanned
        // A saved ban skips the network start, the update check and the notification request.
        if (Api.isBanned()) return showBanned(Api.bannedReason())
        scope.launch {
            try {
                onProfile(Api.me().toProfile())
            } catch (e: IOException) {
                // offline start: the saved profile and the cached week serve
            }
            // Checked again after the request, so a ban reported during it stops the schedule
            // load.
            if (Api.isBanned()) return@launch
            // checkUpdates returns true only when it already reloaded the schedule; with updates
            // off or a false result the schedule is loaded here.
            if (!(AppSettings.updatesOn && checkUpdates())) loadSchedule()
        }
        // The update button appears only when the found version is newer.
        scope.launch { AppUpdate.check(this@MainActivity)?.takeIf { it.newer }?.let { showUpdate(it) } }
        askNotifications()
    }

    override fun onResume() {
        super.onResume()
        // Posted at once, so the status ticks on resume and then every minute.
        handler.post(ticker)
    }

    override fun onPause() {
        handler.removeCallbacks(ticker)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // the theme is switched on the settings screen, and the activity is recreated for it
        outState.putBoolean("settings", screen == Screen.SETTINGS)
    }

    override fun onDestroy() {
        // Cancelling first stops coroutines that would touch views or the renderer after they are
        // closed.
        scope.cancel()
        closePdf()
        // Cleared only when the callback is still this instance's, so one set by another instance
        // is kept.
        if (Api.onBanned === onBanned) Api.onBanned = null
        super.onDestroy()
    }

    override fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * Falls back to the generic error when the exception carries no message.
     */
    private fun message(e: Throwable) = e.message ?: getString(R.string.error_generic)

    private fun fail(e: Exception) = toast(message(e))

    private fun click(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

    /** Единственное место смены раздела: ViewFlipper, заголовок и пункт нижней панели. */
    override fun show(screen: Screen) {
        // Stored first because renderBar reads this field.
        this.screen = screen
        flipper.displayedChild = screen.index
        renderBar()
        when (screen) {
            // Teachers are fetched only the first time, or after a failed load.
            Screen.TEACHERS -> if (teachers == null) loadTeachers()
            // Each visit to the profile fetches it again; a failure leaves the saved one on
            // screen.
            Screen.PROFILE -> scope.launch {
                try {
                    onProfile(Api.profile())
                } catch (e: IOException) {
                    // the saved profile stays on screen
                }
            }
            else -> {}
        }
    }

    /** Заголовок, подзаголовок и выбранный пункт нижней панели для текущего раздела. */
    private fun renderBar() {
        findViewById<TextView>(R.id.titleText).setText(when (screen) {
            Screen.SCHEDULE -> R.string.nav_schedule
            Screen.TEACHERS, Screen.TEACHER_RESULT -> R.string.nav_teachers_short
            // The same PDF screen is titled meals or schedule PDF by pdfKind.
            Screen.PDF -> if (pdfKind == "meals") R.string.nav_meals_short else R.string.nav_pdf
            Screen.PROFILE -> R.string.nav_profile
            Screen.SETTINGS -> R.string.nav_settings
            Screen.ADMIN -> R.string.nav_admin
            Screen.BANNED -> R.string.banned_title
            Screen.ADMIN_USERS -> R.string.admin_users
        })
        // The subtitle always uses the saved group, not the last fetched profile.
        val group = savedProfile().group
        findViewById<TextView>(R.id.subtitleText).text = when (screen) {
            Screen.SCHEDULE -> group?.let { getString(R.string.group_fmt, it) } ?: ""
            Screen.TEACHER_RESULT -> teacherName
            else -> ""
        }
        // Sub-screens select their parent item, e.g. TEACHER_RESULT marks teachers, and the full
        // PDF marks schedule because it opens from the schedule views.
        val selected = when (screen) {
            Screen.TEACHER_RESULT -> Screen.TEACHERS
            Screen.PDF -> if (pdfKind == "meals") Screen.PDF else Screen.SCHEDULE
            Screen.ADMIN_USERS -> Screen.ADMIN
            else -> screen
        }
        // Items carry their Screen as tag, set in onProfile, so exactly the matching item is
        // selected.
        for (i in 0 until nav.childCount) nav.getChildAt(i).let { it.isSelected = it.tag == selected }
    }

    private fun back() = when {
        // Back leaves the app from the schedule and ban screens, goes up one level from
        // sub-screens and returns to the schedule from all others.
        screen == Screen.SCHEDULE || screen == Screen.BANNED -> finish()
        screen == Screen.TEACHER_RESULT -> show(Screen.TEACHERS)
        screen == Screen.ADMIN_USERS -> show(Screen.ADMIN)
        else -> show(Screen.SCHEDULE)
    }

    // --- профиль и нижняя панель ---

    private fun savedProfile() = with(Api.prefs) {
        // Missing keys become a null group and nick and false flags.
        Profile(getString("profile_group", null), getString("profile_nick", null),
            getBoolean("profile_admin", false), getBoolean("profile_owner", false))
    }

    /**
     * Rebuilds the whole bottom bar on each call, so flags that change also change the items.
     */
    override fun onProfile(profile: Profile) {
        findViewById<TextView>(R.id.profileGroup).text =
            profile.group?.let { getString(R.string.group_fmt, it) } ?: getString(R.string.group_not_set)
        findViewById<TextView>(R.id.profileNick).text =
            profile.nick?.takeIf { it.isNotBlank() } ?: getString(R.string.nick_not_set)
        nav.removeAllViews()
        listOf(
            Triple(Screen.SCHEDULE, R.drawable.ic_nav_schedule, R.string.nav_schedule),
            Triple(Screen.TEACHERS, R.drawable.ic_nav_teachers, R.string.nav_teachers_short),
            Triple(Screen.PDF, R.drawable.ic_nav_meals, R.string.nav_meals_short),
            Triple(Screen.PROFILE, R.drawable.ic_nav_profile, R.string.nav_profile),
            Triple(Screen.ADMIN, R.drawable.ic_nav_admin, R.string.nav_admin_short),
        ).forEach { (target, icon, label) ->
            if (target == Screen.ADMIN && !profile.isAdmin) return@forEach
            val item = layoutInflater.inflate(R.layout.item_bottom_nav, nav, false)
            item.findViewById<ImageView>(R.id.navIcon).setImageResource(icon)
            item.findViewById<TextView>(R.id.navLabel).setText(label)
            item.tag = target
            item.setOnClickListener {
                when (target) {
                    // The meals item opens the PDF instead of just switching screens, and admin
                    // goes through AdminUi.open so stats load too.
                    Screen.PDF -> openPdf("meals")
                    Screen.ADMIN -> admin.open()
                    else -> show(target)
                }
            }
            nav.addView(item)
        }
        // A user who lost admin rights is moved off the admin screens; otherwise renderBar marks
        // the item in the new bar.
        if (!profile.isAdmin && (screen == Screen.ADMIN || screen == Screen.ADMIN_USERS)) show(Screen.PROFILE) else renderBar()
    }

    private fun setupProfile() {
        click(R.id.changeGroupBtn) { pickCourse() }
        // An admin goes straight to the panel; everyone else is asked for the password.
        click(R.id.adminLoginBtn) { if (savedProfile().isAdmin) admin.open() else adminLogin() }
        val card: NewYearCardView = findViewById(R.id.newYearCard)
        (flipper.getChildAt(Screen.PROFILE.index) as NestedScrollView)
            .setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, y, _, _ ->
                card.setParallax(0f, y * 0.4f)
            })
    }

    private fun adminLogin() {
        val view = layoutInflater.inflate(R.layout.dialog_input, null)
        view.findViewById<TextInputLayout>(R.id.dialogInputLayout).hint = getString(R.string.admin_password_hint)
        val input = view.findViewById<TextInputEditText>(R.id.dialogInput)
        // Masks the password while it is typed.
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        MaterialAlertDialogBuilder(this).setTitle(R.string.admin_login_title).setView(view)
            .setPositiveButton(R.string.ok) { _, _ ->
                scope.launch {
                    try {
                        val profile = Api.adminLogin(input.text.toString())
                        onProfile(profile)
                        // The panel opens only when the returned profile is admin; otherwise only
                        // the bar updates.
                        if (profile.isAdmin) admin.open()
                    } catch (e: IOException) {
                        fail(e)
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null).showStyled()
    }

    // --- расписание группы ---

    private fun loadSchedule() {
        // Without a saved group the picker opens and the schedule shows a prompt instead of
        // loading.
        val group = savedProfile().group ?: return pickCourse().also { schedule.showError(getString(R.string.pick_group_first)) }
        // The loading state stays on until showDays or showError replaces it.
        schedule.setLoading(true)
        scope.launch {
            try {
                val result = Api.groupSchedule(group)
                // Cached results always get the offline banner; otherwise the banner from
                // checkUpdates, which may be null.
                val banner = if (result.cached) getString(R.string.offline_banner) else scheduleBanner
                schedule.showDays(result.days, getString(R.string.no_classes), banner, result.meal)
            } catch (e: IOException) {
                schedule.showError(message(e))
            }
        }
    }

    /** Курс, затем группа; выбранная группа сохраняется на сервере. */
    private fun pickCourse() {
        scope.launch {
            // A failed group list ends with a toast and no dialog.
            val courses = try {
                Api.groups()
            } catch (e: IOException) {
                return@launch fail(e)
            }
            // Course c, then groups from courses[c], so the picked group index refers to that
            // course's list.
            choose(R.string.pick_course_title, courses.map { getString(R.string.course_fmt, it.course) }) { c ->
                val groups = courses[c].groups
                choose(R.string.pick_group_title, groups) { saveGroup(groups[it]) }
            }
        }
    }

    private fun choose(title: Int, items: List<String>, onPick: (Int) -> Unit) {
        MaterialAlertDialogBuilder(this).setTitle(title)
            .setItems(items.toTypedArray()) { _, i -> onPick(i) }.showStyled()
    }

    private fun saveGroup(group: String) {
        scope.launch {
            try {
                // The profile the server returns replaces the shown one before the schedule view
                // opens and reloads.
                onProfile(Api.setGroup(group))
                toast(getString(R.string.group_saved))
                show(Screen.SCHEDULE)
                loadSchedule()
            } catch (e: IOException) {
                fail(e)
            }
        }
    }

    // --- преподаватели ---

    private fun setupTeachers() {
        // Filters the loaded list on each change with no network call.
        findViewById<TextInputEditText>(R.id.teacherSearch).doAfterTextChanged { renderTeachers() }
    }

    private fun loadTeachers() {
        scope.launch {
            try {
                teachers = Api.teachers()
                renderTeachers()
            } catch (e: IOException) {
                findViewById<TextView>(R.id.teachersInfo).apply {
                    text = message(e)
                    isVisible = true
                }
            }
        }
    }

    private fun renderTeachers() {
        // Nothing to render until the list has loaded.
        val all = teachers ?: return
        val query = findViewById<TextInputEditText>(R.id.teacherSearch).text.toString().trim()
        // Case-insensitive substring match; an empty query keeps every name.
        val found = all.filter { it.contains(query, ignoreCase = true) }
        val list: LinearLayout = findViewById(R.id.teachersList)
        list.removeAllViews()
        found.forEach { name ->
            val row = layoutInflater.inflate(R.layout.item_teacher_row, list, false) as TextView
            row.text = name
            GlassStyle.applyRowLabel(row)
            row.setOnClickListener { openTeacher(name) }
            list.addView(row)
        }
        // The same line shows load errors, so its text is reset here and shown only when nothing
        // matched.
        findViewById<TextView>(R.id.teachersInfo).apply {
            setText(R.string.teachers_nothing_found)
            isVisible = found.isEmpty()
        }
    }

    private fun openTeacher(name: String) {
        // Stored before show so the subtitle shows the name and the retry lambda reloads this
        // teacher.
        teacherName = name
        show(Screen.TEACHER_RESULT)
        teacherSchedule.setLoading(true)
        scope.launch {
            try {
                val result = Api.teacherSchedule(name)
                // The subtitle-like banner lists the teacher names the server matched.
                teacherSchedule.showDays(result.days, getString(R.string.teacher_not_found), result.names.joinToString(", "))
            } catch (e: IOException) {
                teacherSchedule.showError(message(e))
            }
        }
    }

    // --- PDF ---

    private fun setupPdf() {
        // showPage clamps the index, so these buttons cannot move past either end.
        click(R.id.prevPageBtn) { showPage(pdfPage - 1) }
        click(R.id.nextPageBtn) { showPage(pdfPage + 1) }
    }

    private fun openPdf(kind: String) {
        pdfKind = kind
        // The screen switches first so the title follows pdfKind, then the old renderer is closed
        // and the view cleared.
        show(Screen.PDF)
        closePdf()
        val error: TextView = findViewById(R.id.pdfError)
        val loading: View = findViewById(R.id.pdfLoading)
        findViewById<ImageView>(R.id.pdfImage).setImageDrawable(null)
        findViewById<TextView>(R.id.pageLabel).text = ""
        error.isVisible = false
        loading.isVisible = true
        scope.launch {
            try {
                val result = Api.pdf(kind)
                // A stale copy still renders, with a notice above it.
                if (result.stale) {
                    error.setText(R.string.pdf_offline)
                    error.isVisible = true
                }
                val file = ParcelFileDescriptor.open(result.file, ParcelFileDescriptor.MODE_READ_ONLY)
                pdfFile = file
                pdf = PdfRenderer(file)
                showPage(0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // network and server errors, and a file the renderer can't open
                val message = message(e)
                // An error after the stale notice is appended below it instead of replacing it.
                error.text = if (error.isVisible) "${error.text}\n$message" else message
                error.isVisible = true
            } finally {
                // The spinner hides on success, error and cancellation alike.
                loading.isVisible = false
            }
        }
    }

    private fun showPage(index: Int) {
        val renderer = pdf ?: return
        // Out-of-range indexes are clamped, e.g. 5 with 3 pages shows page index 2.
        pdfPage = index.coerceIn(0, renderer.pageCount - 1)
        renderer.openPage(pdfPage).use { page ->
            val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            findViewById<ImageView>(R.id.pdfImage).setImageBitmap(bitmap)
        }
        // Labels are one-based, e.g. index 0 of 3 shows 1 / 3.
        findViewById<TextView>(R.id.pageLabel).text = "${pdfPage + 1} / ${renderer.pageCount}"
        findViewById<View>(R.id.prevPageBtn).isEnabled = pdfPage > 0
        findViewById<View>(R.id.nextPageBtn).isEnabled = pdfPage < renderer.pageCount - 1
    }

    private fun closePdf() {
        // The renderer is closed before the descriptor it reads from.
        pdf?.close()
        pdfFile?.close()
        pdf = null
        pdfFile = null
    }

    // --- настройки и обновление приложения ---

    private fun setupSettings() {
        findViewById<MaterialSwitch>(R.id.switchReminders).apply {
            isChecked = AppSettings.remindersOn
            setOnCheckedChangeListener { _, on -> AppSettings.remindersOn = on }
        }
        findViewById<MaterialSwitch>(R.id.switchUpdates).apply {
            isChecked = AppSettings.updatesOn
            setOnCheckedChangeListener { _, on -> AppSettings.updatesOn = on }
        }
        val themes = mapOf(
            R.id.themeSystem to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            R.id.themeLight to AppCompatDelegate.MODE_NIGHT_NO,
            R.id.themeDark to AppCompatDelegate.MODE_NIGHT_YES,
        )
        findViewById<RadioGroup>(R.id.themeGroup).apply {
            // The saved mode picks its button, and an unknown mode falls back to system.
            check(themes.entries.firstOrNull { it.value == AppSettings.themeMode }?.key ?: R.id.themeSystem)
            setOnCheckedChangeListener { _, id ->
                val mode = themes.getValue(id)
                AppSettings.themeMode = mode
                // Changing night mode recreates the activity, and onSaveInstanceState brings it
                // back to settings.
                AppCompatDelegate.setDefaultNightMode(mode)
            }
        }
        findViewById<TextView>(R.id.versionText).text = getString(R.string.settings_version, BuildConfig.VERSION_NAME)
        click(R.id.updateCheckBtn) {
            scope.launch {
                // force makes this manual check run even when a cached result exists.
                val info = AppUpdate.check(this@MainActivity, force = true)
                toast(when {
                    info == null -> getString(R.string.update_check_failed)
                    // A newer version also reveals the update button.
                    info.newer -> getString(R.string.update_available, info.version).also { showUpdate(info) }
                    else -> getString(R.string.update_latest)
                })
            }
        }
        click(R.id.updateBtn) {
            // Opens the page from the last found update, or the default page.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)))
            toast(getString(R.string.update_opened))
        }
    }

    private fun showUpdate(info: AppUpdate.Info) {
        updateUrl = info.url
        findViewById<TextView>(R.id.updateBtn).apply {
            text = getString(R.string.update_available, info.version)
            isVisible = true
        }
    }

    // --- объявления ---

    private fun askNotifications() {
        // Asked at most once, only on API 33+ where the permission exists, and only with updates
        // on.
        if (Build.VERSION.SDK_INT < 33 || !AppSettings.updatesOn || AppSettings.askedNotifications) return
        AppSettings.askedNotifications = true
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    /** Новые объявления — в уведомления; новая версия расписания — перезагрузка. true — расписание перезагружено. */
    private suspend fun checkUpdates(): Boolean {
        // A failed request returns false, so the caller loads the schedule itself.
        val updates = try {
            Api.updates(AppSettings.lastBroadcastId)
        } catch (e: IOException) {
            return false
        }
        val notifications = NotificationManagerCompat.from(this)
        // The channel is created only when there is something to post.
        if (updates.broadcasts.isNotEmpty()) notifications.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(getString(R.string.settings_updates)).build()
        )
        // Each broadcast id is the notification id, so a repeated broadcast replaces its
        // notification.
        updates.broadcasts.forEach { b ->
            notifications.notify(b.id, NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(b.title.ifBlank { getString(R.string.app_name) })
                .setContentText(b.text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(b.text))
                .setAutoCancel(true)
                .build())
        }
        // Saved so the next request asks only for newer broadcasts.
        AppSettings.lastBroadcastId = updates.lastId
        // An empty or unchanged version leaves the schedule alone, e.g. v3 against stored v3
        // returns false.
        if (updates.scheduleVersion.isEmpty() || updates.scheduleVersion == AppSettings.scheduleVersion) return false
        AppSettings.scheduleVersion = updates.scheduleVersion
        // A blank label becomes null, so no banner is shown.
        scheduleBanner = updates.scheduleLabel.ifBlank { null }
        loadSchedule()
        return true
    }

    // --- блокировка ---

    private fun showBanned(reason: String?) {
        // Hiding the bar and the settings button leaves back as the only way out.
        findViewById<TextView>(R.id.bannedText).text = reason ?: getString(R.string.banned_default)
        nav.isVisible = false
        findViewById<View>(R.id.settingsBtn).isVisible = false
        show(Screen.BANNED)
    }

    private fun retryBan() {
        scope.launch {
            val me = try {
                Api.me()
            } catch (e: IOException) {
                return@launch fail(e)
            }
            // a ban that stays is shown again through Api.onBanned
            if (me.banned) return@launch
            // The bar and settings button return, then the schedule view opens, the profile
            // refreshes and the schedule reloads.
            toast(getString(R.string.banned_lifted))
            nav.isVisible = true
            findViewById<View>(R.id.settingsBtn).isVisible = true
            show(Screen.SCHEDULE)
            onProfile(me.toProfile())
            loadSchedule()
        }
    }

    private companion object {
        /**
         * Channel id shared by channel creation and every announcement notification.
         */
        const val CHANNEL = "announcements"
    }
}
