/*
 * Turns a JSON HTTP server into typed results: each public suspend method builds a path, runs it
 * through io(), which calls request() and http() on the IO dispatcher, then parses the body into
 * model objects. init() must run first, because the lateinit fields throw if they are read before
 * it. Ban state is kept twice, in a volatile flag and in prefs: http() sets it on a 403 whose text
 * looks like a ban, and me() sets or clears it from the server's answer. Group schedules and PDFs
 * are cached locally, so a network failure can fall back to the last good copy.
 */
package com.example.nk

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Обёртка над /api сервера: HTTP через HttpURLConnection, заголовок X-Device-Id. */
object Api {
    /**
     * Set in init() from applicationContext; pdf() uses its cacheDir for the downloaded files.
     */
    private lateinit var appContext: Context
    /**
     * Holds the device id, the ban flag and reason, the saved profile fields and raw schedule JSON
     * under cache_group_<group>.
     */
    internal lateinit var prefs: SharedPreferences
    /**
     * Created once per install and sent as X-Device-Id on every request.
     */
    private lateinit var deviceId: String

    /** Колбэк вызывается при каждой пометке устройства как забаненного. */
    @Volatile var onBanned: ((String) -> Unit)? = null

    /**
     * Mirrors the "banned" pref so isBanned() needs no prefs read; volatile because http() can set
     * it from an IO thread.
     */
    @Volatile private var bannedFlag = false
    fun deviceIdValue(): String = deviceId
    fun isBanned() = bannedFlag
    fun bannedReason(): String? = prefs.getString("ban_reason", null)
    /**
     * Resets both copies of the ban state; onBanned is not called.
     */
    fun clearBan() {
        bannedFlag = false
        prefs.edit().putBoolean("banned", false).remove("ban_reason").apply()
    }

    /**
     * The callback runs on the caller's thread, which is an IO worker when reached from http(),
     * and it fires again even if the device was already marked.
     */
    private fun markBanned(reason: String) {
        bannedFlag = true
        prefs.edit().putBoolean("banned", true).putString("ban_reason", reason).apply()
        onBanned?.invoke(reason)
    }

    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences("nkrp_app", Context.MODE_PRIVATE)
        // A new UUID is made and stored only when no id exists yet, so later init() calls reuse
        // it.
        deviceId = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
        // Restores the in-memory flag so isBanned() is correct before any request.
        bannedFlag = prefs.getBoolean("banned", false)
    }

    // --- публичные API-методы ---

    suspend fun profile(): Profile = io { parseProfile(JSONObject(text(request("GET", "/profile")))) }
        .also { saveProfile(it) }

    /**
     * The also block runs only after the PUT and parsing succeed; any exception skips both the
     * save and the scheduleVersion reset.
     */
    suspend fun setGroup(group: String): Profile = io {
        parseProfile(JSONObject(text(request("PUT", "/profile/group", JSONObject().put("group", group)))))
    }.also {
        saveProfile(it)
        AppSettings.scheduleVersion = ""
    }

    suspend fun me(): Me {
        val m = try {
            io {
                val o = JSONObject(text(request("GET", "/me")))
                Me(
                    deviceId = o.optString("device_id", deviceId),
                    deviceName = o.optString("device_name", ""),
                    nick = if (o.isNull("nick")) null else o.optString("nick", null),
                    group = if (o.isNull("group")) null else o.optString("group", null),
                    isAdmin = o.optBoolean("is_admin", false),
                    banned = o.optBoolean("banned", false),
                    isOwner = o.optBoolean("is_owner", false),
                )
            }
        } catch (e: ApiException) {
            // Only a 404 falls back to /profile; other HTTP errors and NetworkException propagate.
            if (e.code != 404) throw e
            // 404 на /me: собираем данные из /profile.
            val p = profile()
            Me(
                deviceId = deviceId, deviceName = "", nick = p.nick, group = p.group,
                isAdmin = p.isAdmin, banned = false, isOwner = p.isOwner,
            )
        }
        // Syncs both ways: banned=true marks the device and fires onBanned, banned=false clears
        // even a ban set earlier by a 403.
        if (m.banned) markBanned("Вы заблокированы администратором") else clearBan()
        // Overwrites what profile() may have just saved, using the values from Me.
        saveProfile(m.toProfile())
        return m
    }

    suspend fun groups(): List<CourseGroups> = io {
        // courses, course and groups are required; if one is missing, the JSONException becomes
        // ApiException(500) in io().
        val arr = JSONObject(text(request("GET", "/groups"))).getJSONArray("courses")
        (0 until arr.length()).map { i ->
            val c = arr.getJSONObject(i)
            CourseGroups(c.getInt("course"), strings(c.getJSONArray("groups")))
        }
    }

    suspend fun teachers(): List<String> = io {
        strings(JSONObject(text(request("GET", "/teachers"))).getJSONArray("teachers"))
    }

    suspend fun groupSchedule(group: String): ScheduleResult {
        val key = "cache_group_$group"
        var cached = false
        val body = try {
            // The raw body is stored before it is parsed, only after a successful fetch.
            io { text(request("GET", "/schedule/group/" + enc(group))) }.also { payload ->
                prefs.edit().putString(key, payload).apply()
            }
        } catch (e: NetworkException) {
            // Only NetworkException falls back to the cache; an ApiException such as 404
            // propagates even if a copy exists. With no copy, the original NetworkException is
            // rethrown.
            cached = true
            prefs.getString(key, null) ?: throw e
        }
        // Parsing runs inside io() so a malformed body, fresh or cached, surfaces as
        // ApiException(500).
        val (days, meal) = io {
            val o = JSONObject(body)
            parseDays(o.getJSONArray("days")) to parseMeal(o)
        }
        return ScheduleResult(days, cached, meal)
    }

    suspend fun teacherSchedule(name: String): TeacherResult = io {
        // The name is percent-encoded into the query; this call has no cache.
        val o = JSONObject(text(request("GET", "/teachers/schedule?name=" + enc(name))))
        TeacherResult(strings(o.getJSONArray("names")), parseDays(o.getJSONArray("days")))
    }

    /** Дни из локального кэша расписания группы или null. */
    fun cachedDays(group: String): List<DaySchedule>? {
        // Synchronous and offline: null both when nothing is stored and when the stored JSON does
        // not parse.
        val raw = prefs.getString("cache_group_$group", null) ?: return null
        return try {
            parseDays(JSONObject(raw).getJSONArray("days"))
        } catch (e: JSONException) {
            null
        }
    }

    suspend fun updates(since: Int): Updates = io {
        // last_id and broadcasts are required; a broadcast without title or text gets empty
        // strings.
        val o = JSONObject(text(request("GET", "/updates?since=$since")))
        val arr = o.getJSONArray("broadcasts")
        Updates(
            lastId = o.getInt("last_id"),
            broadcasts = (0 until arr.length()).map { i ->
                val b = arr.getJSONObject(i)
                Broadcast(b.getInt("id"), b.optString("title", ""), b.optString("text", ""))
            },
            scheduleVersion = o.optString("schedule_version", ""),
            scheduleLabel = o.optString("schedule_label", ""),
        )
    }

    suspend fun appVersion(): AppVersion = io {
        // Every field is optional; a missing version_code gives 0.
        val o = JSONObject(text(request("GET", "/app/version")))
        AppVersion(
            version = o.optString("version", ""),
            versionCode = o.optInt("version_code", 0),
            url = o.optString("url", ""),
            changed = o.optString("changed", ""),
        )
    }

    suspend fun adminLogin(password: String): Profile = io {
        parseProfile(JSONObject(text(request("POST", "/admin/login", JSONObject().put("password", password)))))
    }.also { saveProfile(it) }

    suspend fun adminStats(): List<Pair<String, String>> = io {
        val arr = JSONObject(text(request("GET", "/admin/stats"))).getJSONArray("items")
        (0 until arr.length()).map { i ->
            val item = arr.getJSONObject(i)
            item.getString("label") to item.getString("value")
        }
    }

    /** POST к админской ручке; возвращает поле message ответа. */
    suspend fun adminAction(path: String, body: JSONObject = JSONObject()): String = io {
        // path is appended to the base URL as is, so it must begin with "/"; a missing message
        // gives "Готово".
        JSONObject(text(request("POST", path, body))).optString("message", "Готово")
    }

    suspend fun adminUsersJson(query: String, filter: String): List<AdminUser> = io {
        // This endpoint answers with a top-level JSON array, not an object.
        val arr = JSONArray(text(request("GET", "/admin/users.json?q=" + enc(query) + "&filter=" + enc(filter))))
        (0 until arr.length()).map { i ->
            val u = arr.getJSONObject(i)
            AdminUser(
                id = u.optLong("id", 0),
                deviceId = if (u.isNull("device_id")) "" else u.optString("device_id", ""),
                nick = if (u.isNull("nick")) "" else u.optString("nick", ""),
                group = if (u.isNull("group")) null else u.optString("group", null),
                platform = u.optString("platform", ""),
                isAdmin = u.optBoolean("is_admin", false),
                isOwner = u.optBoolean("is_owner", false),
                banned = u.optBoolean("banned", false),
                lastSeen = u.optLong("last_seen", 0),
                createdAt = u.optLong("created_at", 0),
                deviceName = if (u.isNull("device_name")) "" else u.optString("device_name", ""),
            )
        }
    }

    suspend fun adminLogout(): AdminLogout = io {
        val o = JSONObject(text(request("POST", "/admin/logout")))
        AdminLogout(o.optString("message", ""), o.optBoolean("owner_transferred", false))
    }

    /** PDF заданного вида. При недоступной сети отдаёт локальную копию, если она есть. */
    suspend fun pdf(kind: String): PdfResult {
        // One file per kind, e.g. kind "week" gives pdf_week.pdf in cacheDir.
        val target = File(appContext.cacheDir, "pdf_$kind.pdf")
        try {
            io {
                val bytes = request("GET", "/pdf/$kind")
                // The bytes go to a temp file and are renamed over the target only after the full
                // body is read, so a failed download leaves the previous copy in place.
                val tmp = File(appContext.cacheDir, "pdf_$kind.tmp")
                tmp.writeBytes(bytes)
                tmp.renameTo(target)
            }
            return PdfResult(target, stale = false)
        } catch (e: NetworkException) {
            // Only network failures return the old file as stale; an ApiException propagates even
            // when a copy exists.
            if (target.exists()) return PdfResult(target, stale = true)
            throw e
        }
    }

    // --- внутреннее ---

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) {
        // Catches run in order: ApiException and NetworkException pass through unchanged, a
        // JSONException becomes ApiException(500), any other IOException (e.g. a connect timeout)
        // becomes NetworkException, and other exceptions propagate as they are.
        try {
            block()
        } catch (e: ApiException) {
            throw e
        } catch (e: NetworkException) {
            throw e
        } catch (e: JSONException) {
            throw ApiException(500, "Некорректный ответ сервера")
        } catch (e: IOException) {
            throw NetworkException()
        }
    }

    /**
     * The base URL can be overridden with the nk.api system property; every caller keeps the 30 s
     * read timeout.
     */
    private fun request(method: String, path: String, body: JSONObject? = null, readTimeout: Int = 30_000): ByteArray =
        http(method, System.getProperty("nk.api", "https://schedule.example/api") + path, body, readTimeout)

    private fun http(method: String, url: String, body: JSONObject?, readTimeout: Int = 30_000): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 8_000
                this.readTimeout = readTimeout
                setRequestProperty("X-Device-Id", deviceId)
                // Only requests with a body set doOutput and a content type; GETs send headers
                // only.
                if (body != null) {
                    val data = body.toString().toByteArray(Charsets.UTF_8)
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The length is known in advance, so the body streams without being buffered
                    // by the connection.
                    setFixedLengthStreamingMode(data.size)
                    outputStream.use { it.write(data) }
                }
            }
            // Reading responseCode sends the request; an IOException here becomes NetworkException
            // in io().
            val code = conn.responseCode
            if (code !in 200..299) {
                // errorStream may be null, in which case the error text is built from an empty
                // body.
                val err = conn.errorStream?.use { it.readBytes() }?.toString(Charsets.UTF_8) ?: ""
                // A ban is recorded only for 403 with ban-like text, and the ApiException is still
                // thrown afterwards.
                if (code == 403 && looksBanned(err)) markBanned(errorText(code, err))
                throw ApiException(code, errorText(code, err))
            }
            return conn.inputStream.use { it.readBytes() }
        } finally {
            // Runs on success, HTTP error and exception alike.
            conn.disconnect()
        }
    }

    /** Упоминание блокировки или бана в ответе 403 — признак забаненного устройства. */
    private fun looksBanned(raw: String): Boolean {
        val text = try {
            // Uses detail only when it is a string; otherwise the whole body is checked, e.g.
            // {"detail":"Banned"} becomes "banned" and matches.
            JSONObject(raw).opt("detail") as? String ?: raw
        } catch (e: JSONException) {
            raw
        }.lowercase()
        // The stem "заблок" matches any word form starting with it.
        return "заблок" in text || "banned" in text || "ban_reason" in text
    }

    /** Текст ошибки из поля detail или общий текст по коду ответа. */
    private fun errorText(code: Int, raw: String): String {
        val detail = try {
            JSONObject(raw).opt("detail") as? String
        } catch (e: JSONException) {
            null
        }
        // Example: a 404 with an empty body gives "Ошибка запроса (404)", a 502 with an HTML page
        // gives the generic server text.
        return detail ?: if (code >= 500) "Ошибка сервера, попробуйте позже" else "Ошибка запроса ($code)"
    }

    private fun text(bytes: ByteArray) = String(bytes, Charsets.UTF_8)

    /**
     * URLEncoder encodes spaces as "+", which is wrong in a path segment, so "A 1" becomes
     * "A%201"; a literal "+" is already "%2B" and is unaffected.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun saveProfile(p: Profile) {
        // A null group or nick removes that key, since putString with null acts as remove.
        prefs.edit()
            .putString("profile_group", p.group)
            .putString("profile_nick", p.nick)
            .putBoolean("profile_admin", p.isAdmin)
            .putBoolean("profile_owner", p.isOwner)
            .apply()
    }

    private fun strings(arr: JSONArray): List<String> = (0 until arr.length()).map { arr.getString(it) }

    /**
     * isNull is also true for a missing key, so an absent group or nick gives null.
     */
    private fun parseProfile(o: JSONObject) = Profile(
        group = if (o.isNull("group")) null else o.getString("group"),
        nick = if (o.isNull("nick")) null else o.getString("nick"),
        isAdmin = o.optBoolean("is_admin", false),
        // поле опциональное: отсутствие != снятие владельца, оставляем прежнее
        isOwner = if (o.has("is_owner")) o.optBoolean("is_owner", false) else prefs.getBoolean("profile_owner", false),
    )

    private fun parseDays(arr: JSONArray): List<DaySchedule> = (0 until arr.length()).map { i ->
        val d = arr.getJSONObject(i)
        // class_hour is optional and gives null when absent; lessons is required.
        val ch = d.optJSONObject("class_hour")
        DaySchedule(
            weekday = d.optString("weekday", ""),
            date = d.optString("date", ""),
            weekType = d.optString("week_type", ""),
            classHour = ch?.let { ClassHour(it.optString("start", ""), it.optString("end", "")) },
            lessons = parseLessons(d.getJSONArray("lessons")),
        )
    }

    /** Обед из поля meal {"pair":N,"time":"…"} или null; невалидные значения отбрасываются. */
    private fun parseMeal(o: JSONObject): Meal? {
        val m = o.optJSONObject("meal") ?: return null
        // pair must be 1..12; 0, 13 or a non-numeric value (optInt gives 0) drop it.
        val pair = if (m.isNull("pair")) null else m.optInt("pair", 0).takeIf { it in 1..12 }
        val time = if (m.isNull("time")) null else m.optString("time", "").trim().takeIf { it.isNotEmpty() }
        // Example: {"pair":0,"time":" "} gives null, {"pair":3} gives Meal(3, null).
        if (pair == null && time == null) return null
        return Meal(pair = pair, time = time)
    }

    private fun parseLessons(arr: JSONArray): List<Lesson> = (0 until arr.length()).map { j ->
        val l = arr.getJSONObject(j)
        Lesson(
            pair = l.getInt("pair"),
            start = l.optString("start", ""),
            end = l.optString("end", ""),
            empty = l.optBoolean("empty", false),
            items = (l.optJSONArray("items") ?: JSONArray()).let { items ->
                (0 until items.length()).map { k ->
                    val it = items.getJSONObject(k)
                    LessonItem(
                        subject = it.optString("subject", ""),
                        teachers = strings(it.getJSONArray("teachers")),
                        audience = it.optString("audience", ""),
                        note = it.optString("note", ""),
                        group = it.optString("group", ""),
                    )
                }
            },
        )
    }
}
