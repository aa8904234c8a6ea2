package com.example.nk

import android.content.SharedPreferences

/**
 * Пользовательские настройки приложения.
 * Хранение — в prefs из Api.
 */
object AppSettings {
    /**
     * Re-read on every access, not cached. Setters use apply(), so writes reach disk
     * asynchronously but later reads see them at once. Unset keys fall back to each getter's
     * default, -1 for both Int settings.
     */
    private val p get() = Api.prefs

    /** Напоминания. По умолчанию включено. */
    var remindersOn: Boolean
        get() = p.getBoolean("s_remind", true)
        set(v) { p.edit().putBoolean("s_remind", v).apply() }

    /** Уведомления об обновлениях. По умолчанию включено. */
    var updatesOn: Boolean
        get() = p.getBoolean("s_updates", true)
        set(v) { p.edit().putBoolean("s_updates", v).apply() }

    /** Режим темы. */
    var themeMode: Int
        get() = p.getInt("s_theme", -1)
        set(v) { p.edit().putInt("s_theme", v).apply() }

    /** id последнего уведомленного объявления. */
    var lastBroadcastId: Int
        get() = p.getInt("s_last_bc", -1)
        set(v) { p.edit().putInt("s_last_bc", v).apply() }

    /** Версия расписания. */
    var scheduleVersion: String
        get() = p.getString("s_sched_ver", "") ?: ""
        set(v) { p.edit().putString("s_sched_ver", v).apply() }

    /** Уже спрашивали разрешение на уведомления. */
    var askedNotifications: Boolean
        get() = p.getBoolean("s_asked_notif", false)
        set(v) { p.edit().putBoolean("s_asked_notif", v).apply() }
}
