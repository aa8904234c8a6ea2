package com.example.nk

import android.content.Context
import java.util.concurrent.CancellationException

/**
 * Проверка версии приложения по серверу.
 *
 * Результат кешируется в prefs с TTL, чтобы повторные проверки не ходили в сеть.
 */
object AppUpdate {
    /** Страница по умолчанию, если сервер не прислал url. */
    const val PAGE_URL = "https://app-site.example/app/"

    private const val PREF_AT = "appver_at"
    private const val PREF_CODE = "appver_code"
    private const val PREF_NAME = "appver_name"
    private const val TTL = 60 * 60_000L

    data class Info(
        val version: String,
        val versionCode: Int,
        val url: String,
        /** Серверная версия новее установленной. */
        val newer: Boolean,
    )

    /**
     * Свежие данные с сервера (если TTL истёк или force) либо кеш.
     * null — кеша нет или запрос к серверу не удался.
     */
    suspend fun check(context: Context, force: Boolean = false): Info? {
        Api.init(context)
        val now = System.currentTimeMillis()
        val lastAt = Api.prefs.getLong(PREF_AT, 0L)
        /**
         * A clock moved back makes now - lastAt negative, which also forces a fresh request. TTL
         * is one hour, 3_600_000 ms.
         */
        if (!force && lastAt > 0 && now - lastAt in 0..TTL) {
            return cached()
        }
        return try {
            val fresh = Api.appVersion()
            Api.prefs.edit()
                .putLong(PREF_AT, now)
                .putInt(PREF_CODE, fresh.versionCode)
                .putString(PREF_NAME, fresh.version)
                .apply()
            info(fresh.version, fresh.versionCode, fresh.url)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of returning null.
            throw e
        } catch (e: Exception) {
            // A failed request leaves the earlier cache untouched but returns null, not the cached
            // value.
            null
        }
    }

    private fun cached(): Info? {
        val code = Api.prefs.getInt(PREF_CODE, Int.MIN_VALUE)
        if (code == Int.MIN_VALUE) return null
        // Cached entries store no URL, so they always point to PAGE_URL.
        return info(Api.prefs.getString(PREF_NAME, "").orEmpty(), code, null)
    }

    private fun info(version: String, code: Int, serverUrl: String?): Info {
        val url = serverUrl?.takeIf { it.isNotBlank() } ?: PAGE_URL
        return Info(version, code, url, code > BuildConfig.VERSION_CODE)
    }
}
