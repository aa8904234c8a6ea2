/*
 * Serves the app's /api calls on the JDK's HttpServer, one request at a time under a lock on this
 * server, from state held in memory. Each request needs an X-Device-Id header: an unknown device
 * is registered on the spot as android, and every request sets its last-seen time. GET /me answers
 * even a banned device, and every later route rejects that device with 403. The public routes come
 * next, and the rest are answered only for a device that has logged in as admin. A Fail gives its
 * own status with a "detail" body, any other exception gives 400, and a /pdf/ route answers with
 * the file's bytes rather than JSON.
 */
package com.example.nk.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the app's server, which can't be had here: the /api paths that Api.kt calls, on
 * the JDK's HttpServer at 127.0.0.1, answered from state kept in memory. Groups, their weeks and
 * meals, the app version, the admin password and the first users come from stubs/data.json;
 * devices, bans, admins, the owner and broadcasts change with the calls. The PDFs are
 * stubs/full.pdf and stubs/meals.pdf.
 */
class StubServer(port: Int = 0, private val dir: File = File("stubs")) {
    class User(val id: Long, val deviceId: String, var nick: String?, var group: String?, val platform: String,
               val deviceName: String, val createdAt: Long) {
        var isAdmin = false
        var isOwner = false
        var banned = false
        var lastSeen = createdAt
    }

    class Message(val id: Int, val title: String, val text: String, val target: String?)

    private class Fail(val code: Int, message: String) : Exception(message)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    /** Users by device id. */
    val users = LinkedHashMap<String, User>()
    val broadcasts = mutableListOf<Message>()
    lateinit var data: JSONObject
        private set
    var scheduleVersion = 1
    val url get() = "http://127.0.0.1:${http.address.port}/api"

    init {
        load()
        val seeds = data.getJSONArray("users")
        for (i in 0 until seeds.length()) {
            val o = seeds.getJSONObject(i)
            register(o.getString("device_id"), o.optString("platform"), o.optString("device_name")).apply {
                nick = o.optString("nick")
                group = o.optString("group").ifEmpty { null }
                banned = o.optBoolean("banned")
            }
        }
        http.createContext("/api") { ex -> synchronized(this) { handle(ex) } }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    private fun load() {
        data = JSONObject(File(dir, "data.json").readText())
    }

    fun register(deviceId: String, platform: String, deviceName: String = "") =
        User(users.size + 1L, deviceId, null, null, platform, deviceName, now()).also { users[deviceId] = it }

    private fun now() = System.currentTimeMillis() / 1000

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            200 to route(ex)
        } catch (e: Fail) {
            e.code to JSONObject().put("detail", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("detail", "Некорректный запрос: ${e.message}")
        }
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (body is ByteArray) "application/pdf" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Any {
        val device = ex.requestHeaders.getFirst("X-Device-Id") ?: throw Fail(400, "Нет заголовка X-Device-Id")
        val me = users[device] ?: register(device, "android")
        me.lastSeen = now()
        val path = ex.requestURI.path.removePrefix("/api")
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val route = ex.requestMethod + " " + path
        if (route == "GET /me") return profile(me).put("device_id", me.deviceId).put("device_name", me.deviceName).put("banned", me.banned)
        if (me.banned) throw Fail(403, "Устройство заблокировано администратором")
        when {
            route == "GET /profile" -> return profile(me)
            route == "PUT /profile/group" -> {
                val group = body.getString("group")
                if (!groups().has(group)) throw Fail(404, "Группа $group не найдена")
                me.group = group
                return profile(me)
            }
            route == "GET /groups" -> return JSONObject().put("courses", data.getJSONArray("courses"))
            route == "GET /teachers" -> return JSONObject().put("teachers", JSONArray(teachers()))
            route.startsWith("GET /schedule/group/") -> {
                val group = path.removePrefix("/schedule/group/")
                val g = groups().optJSONObject(group) ?: throw Fail(404, "Расписание группы $group не найдено")
                return JSONObject().put("days", week(group)).put("meal", g.optJSONObject("meal"))
            }
            route == "GET /teachers/schedule" -> return teacherWeek(query["name"].orEmpty().trim())
            route == "GET /updates" -> {
                val since = query["since"]?.toInt() ?: 0
                val mine = broadcasts.filter { it.id > since && (it.target == null || it.target == me.deviceId) }
                return JSONObject()
                    .put("broadcasts", JSONArray(mine.map { JSONObject().put("id", it.id).put("title", it.title).put("text", it.text) }))
                    .put("last_id", broadcasts.maxOfOrNull { it.id } ?: 0)
                    .put("schedule_version", scheduleVersion.toString())
                    .put("schedule_label", "Расписание обновлено (версия $scheduleVersion)")
            }
            route == "GET /app/version" -> return data.getJSONObject("app")
            route.startsWith("GET /pdf/") -> {
                val file = File(dir, path.removePrefix("/pdf/") + ".pdf")
                if (!file.isFile) throw Fail(404, "Файл не найден")
                return file.readBytes()
            }
            route == "POST /admin/login" -> {
                if (body.optString("password") != data.getString("admin_password")) throw Fail(403, "Неверный пароль")
                me.isAdmin = true
                if (users.values.none { it.isOwner }) me.isOwner = true
                return profile(me)
            }
        }
        if (!me.isAdmin) throw Fail(403, "Нужны права администратора")
        return admin(route, me, body, query)
    }

    private fun admin(route: String, me: User, body: JSONObject, query: Map<String, String>): Any {
        fun target(): User {
            val t = body.optString("target")
            return users.values.firstOrNull { it.deviceId == t || it.id.toString() == t } ?: throw Fail(404, "Пользователь не найден")
        }
        fun done(message: String) = JSONObject().put("message", message)
        return when (route) {
            "GET /admin/stats" -> JSONObject().put("items", JSONArray(listOf(
                "Пользователи" to users.size,
                "Администраторы" to users.values.count { it.isAdmin },
                "Заблокированы" to users.values.count { it.banned },
                "Группы" to groups().length(),
            ).map { (label, value) -> JSONObject().put("label", label).put("value", value.toString()) }))
            "GET /admin/users.json" -> {
                val q = query["q"].orEmpty().lowercase()
                JSONArray(users.values.filter { u ->
                    listOf(u.nick, u.group, u.deviceId, u.deviceName, u.id.toString()).any { it.orEmpty().lowercase().contains(q) } &&
                        when (query["filter"]) {
                            "admins" -> u.isAdmin
                            "banned" -> u.banned
                            else -> true
                        }
                }.map { u ->
                    JSONObject().put("id", u.id).put("device_id", u.deviceId).put("nick", u.nick ?: JSONObject.NULL)
                        .put("group", u.group ?: JSONObject.NULL).put("platform", u.platform).put("is_admin", u.isAdmin)
                        .put("is_owner", u.isOwner).put("banned", u.banned).put("last_seen", u.lastSeen)
                        .put("created_at", u.createdAt).put("device_name", u.deviceName)
                })
            }
            "POST /admin/refresh" -> {
                load()
                scheduleVersion++
                done("Данные перечитаны, версия расписания $scheduleVersion")
            }
            "POST /admin/ban" -> target().let {
                if (it === me) throw Fail(400, "Нельзя заблокировать себя")
                it.banned = true
                done("Пользователь ${name(it)} заблокирован")
            }
            "POST /admin/unban" -> target().let {
                it.banned = false
                done("Пользователь ${name(it)} разблокирован")
            }
            "POST /admin/grant" -> target().let {
                it.isAdmin = true
                done("${name(it)} теперь администратор")
            }
            "POST /admin/revoke" -> target().let {
                if (it.isOwner) throw Fail(400, "Владельца нельзя лишить прав")
                it.isAdmin = false
                done("${name(it)} больше не администратор")
            }
            "POST /admin/transfer" -> target().let {
                if (!me.isOwner) throw Fail(403, "Передать владение может только владелец")
                me.isOwner = false
                it.isAdmin = true
                it.isOwner = true
                done("Владелец теперь ${name(it)}")
            }
            "POST /admin/message" -> target().let {
                broadcasts += Message(broadcasts.size + 1, "Сообщение администратора", text(body), it.deviceId)
                done("Сообщение для ${name(it)} отправлено")
            }
            "POST /admin/broadcast" -> {
                broadcasts += Message(broadcasts.size + 1, body.optString("title"), text(body), null)
                done("Рассылка №${broadcasts.size} отправлена")
            }
            "POST /admin/logout" -> {
                me.isAdmin = false
                val heir = if (me.isOwner) users.values.firstOrNull { it.isAdmin } else null
                me.isOwner = false
                heir?.isOwner = true
                done(if (heir != null) "Вы вышли, владение передано: ${name(heir)}" else "Вы вышли из админ-панели")
                    .put("owner_transferred", heir != null)
            }
            else -> throw Fail(404, "Нет такого пути: $route")
        }
    }

    private fun text(body: JSONObject) = body.optString("text").trim().ifEmpty { throw Fail(400, "Пустой текст") }

    private fun name(u: User) = u.nick?.ifEmpty { null } ?: "№${u.id}"

    private fun profile(u: User) = JSONObject().put("group", u.group ?: JSONObject.NULL).put("nick", u.nick ?: JSONObject.NULL)
        .put("is_admin", u.isAdmin).put("is_owner", u.isOwner)

    private fun groups() = data.getJSONObject("groups")

    private fun teachers() = groups().keys().asSequence().flatMap { week(it).lessons() }
        .flatMap { it.optJSONArray("items")?.let { items -> (0 until items.length()).map(items::getJSONObject) }.orEmpty() }
        .flatMap { item -> item.getJSONArray("teachers").let { t -> (0 until t.length()).map(t::getString) } }
        .toSortedSet().toList()

    private fun JSONArray.lessons() = (0 until length()).asSequence().flatMap { d ->
        getJSONObject(d).getJSONArray("lessons").let { l -> (0 until l.length()).map(l::getJSONObject) }
    }

    /** Неделя группы с датами текущей недели; уроки заданы строками "предмет / преподаватели / аудитория / пометка". */
    private fun week(group: String): JSONArray {
        val g = groups().getJSONObject(group)
        val bells = data.getJSONArray("bells")
        val days = g.getJSONObject("week")
        val monday = LocalDate.now().with(DayOfWeek.MONDAY)
        val result = JSONArray()
        for ((i, weekday) in WEEKDAYS.withIndex()) {
            val pairs = days.optJSONArray(weekday) ?: continue
            val day = JSONObject().put("weekday", weekday).put("week_type", data.getString("week_type"))
                .put("date", monday.plusDays(i.toLong()).format(DateTimeFormatter.ofPattern("dd.MM")))
            if (g.optString("class_hour_day") == weekday) {
                val (start, end) = data.getString("class_hour").split("-")
                day.put("class_hour", JSONObject().put("start", start).put("end", end))
            }
            val lessons = JSONArray()
            for (p in 0 until pairs.length()) {
                val (start, end) = bells.getString(p).split("-")
                val lesson = JSONObject().put("pair", p + 1).put("start", start).put("end", end)
                val parts = pairs.getString(p).split(" / ")
                if (parts[0] == "-") {
                    lesson.put("empty", true)
                } else {
                    lesson.put("items", JSONArray().put(JSONObject().put("subject", parts[0])
                        .put("teachers", JSONArray(parts[1].split(", "))).put("audience", parts.getOrElse(2) { "" })
                        .put("note", parts.getOrElse(3) { "" })))
                }
                lessons.put(lesson)
            }
            result.put(day.put("lessons", lessons))
        }
        return result
    }

    /** Недели преподавателей, чьё имя содержит name: их пары из недель всех групп, у каждой — группа. */
    private fun teacherWeek(name: String): JSONObject {
        val names = if (name.isEmpty()) emptyList() else teachers().filter { it.contains(name, ignoreCase = true) }
        val byDay = linkedMapOf<String, JSONObject>()
        for (group in groups().keys()) {
            val days = week(group)
            for (d in 0 until days.length()) {
                val day = days.getJSONObject(d)
                val lessons = day.getJSONArray("lessons")
                for (l in 0 until lessons.length()) {
                    val lesson = lessons.getJSONObject(l)
                    val item = lesson.optJSONArray("items")?.optJSONObject(0) ?: continue
                    val teachers = item.getJSONArray("teachers")
                    if ((0 until teachers.length()).none { teachers.getString(it) in names }) continue
                    val target = byDay.getOrPut(day.getString("weekday")) {
                        JSONObject(day.toString()).put("lessons", JSONArray()).apply { remove("class_hour") }
                    }.getJSONArray("lessons")
                    val same = (0 until target.length()).map(target::getJSONObject).firstOrNull { it.getInt("pair") == lesson.getInt("pair") }
                    (same ?: JSONObject(lesson.toString()).put("items", JSONArray()).also { target.put(it) })
                        .getJSONArray("items").put(item.put("group", group))
                }
            }
        }
        val days = byDay.values.sortedBy { WEEKDAYS.indexOf(it.getString("weekday")) }
        days.forEach { d ->
            val sorted = (0 until d.getJSONArray("lessons").length()).map(d.getJSONArray("lessons")::getJSONObject).sortedBy { it.getInt("pair") }
            d.put("lessons", JSONArray(sorted))
        }
        return JSONObject().put("names", JSONArray(names)).put("days", JSONArray(days))
    }

    companion object {
        val WEEKDAYS = listOf("Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье")
    }
}

/** Serves on the port given (or a free one) until the process is stopped. */
fun main(args: Array<String>) {
    println(StubServer(args.firstOrNull()?.toInt() ?: 0).start().url)
}
