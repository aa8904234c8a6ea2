/*
 * Tests Api and AdminUi against a local HttpServer. Each test sets the answer for each path in
 * routes, and hits records every requested path in order. The server is stopped after each test;
 * the offline test also stops it midway so that later calls fail. error runs a suspend call and
 * returns the IOException it is expected to throw.
 */
package com.example.nk

import com.example.nk.stubs.Device
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Api's error paths and AdminUi's rules, against a server that answers what each test sets. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Maps a path to a status and body; a path with no route answers 404 with an empty body.
     */
    private val routes = HashMap<String, Pair<Int, String>>()
    private val hits = mutableListOf<String>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits += ex.requestURI.path
            val (code, body) = routes[ex.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer that no body follows, which is used for empty
            // bodies.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
        // Port 0 lets the system pick a free port, read back here to build the base URL.
        System.setProperty("nk.api", "http://127.0.0.1:${address.port}")
        Api.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() = http.stop(0)

    /**
     * Any other exception, or none at all, fails the test.
     */
    private fun error(block: suspend () -> Any?): IOException =
        try {
            runBlocking { block() }
            throw AssertionError("no error")
        } catch (e: IOException) {
            e
        }

    @Test
    fun errorTextsAndBanDetection() {
        routes["/profile"] = 502 to ""
        // A 5xx with no body gives a fixed text. A JSON detail field becomes the message as it is.
        // A path with no route reports its status code.
        assertEquals("Ошибка сервера, попробуйте позже", error { Api.profile() }.message)
        routes["/profile"] = 409 to """{"detail": "Занято"}"""
        assertEquals("Занято", error { Api.profile() }.message)
        assertEquals("Ошибка запроса (404)", error { Api.groups() }.message)
        routes["/groups"] = 200 to "не JSON"
        // A 200 body that is not JSON becomes an ApiException with code 500.
        assertEquals(500 to "Некорректный ответ сервера", (error { Api.groups() } as ApiException).let { it.code to it.message })

        var reason: String? = null
        Api.onBanned = { reason = it }
        routes["/teachers"] = 403 to """{"detail": "Нет прав"}"""
        error { Api.teachers() }
        // A 403 with detail Нет прав does not set the ban. One with Устройство заблокировано does
        // set it and passes that detail to onBanned.
        assertFalse(Api.isBanned())
        routes["/teachers"] = 403 to """{"detail": "Устройство заблокировано"}"""
        error { Api.teachers() }
        assertTrue(Api.isBanned())
        assertEquals("Устройство заблокировано", reason)
        // Api state is shared across tests, so the callback is cleared here.
        Api.onBanned = null
    }

    @Test
    fun meFallsBackToProfileOnlyOn404() {
        // Whatever this 403 leaves in the ban flag, the successful call below must leave it off.
        routes["/teachers"] = 403 to "banned"
        error { Api.teachers() }
        routes["/profile"] = 200 to """{"group": "ИС-11", "nick": null, "is_admin": true}"""
        // With no /me route the server answers 404, so me falls back to /profile; is_owner is
        // absent there and reads as false.
        val me = runBlocking { Api.me() }
        assertEquals(Profile("ИС-11", null, true, false), me.toProfile())
        assertFalse(Api.isBanned())
        routes["/me"] = 500 to ""
        // Any other /me failure, here a 500, is thrown without falling back.
        assertEquals(500, (error { Api.me() } as ApiException).code)
    }

    @Test
    fun offlineFallsBackToCachedWeekAndStalePdf() {
        val day = """{"weekday": "Среда", "lessons": [{"pair": 1, "start": "08:30", "end": "10:00", "items": []}]}"""
        routes["/schedule/group/ИС-11"] = 200 to """{"days": [$day], "meal": {"pair": 0, "time": " "}}"""
        routes["/schedule/group/ИС-12"] = 200 to """{"days": [], "meal": {"pair": 3, "time": null}}"""
        routes["/pdf/full"] = 200 to "%PDF-1.4"
        val fresh = runBlocking { Api.groupSchedule("ИС-11") }
        // A meal with pair 0 and a blank time reads as no meal, while pair 3 with a null time
        // keeps its pair.
        assertEquals(false to null, fresh.cached to fresh.meal)
        assertEquals(Meal(3, null), runBlocking { Api.groupSchedule("ИС-12") }.meal)
        assertFalse(runBlocking { Api.pdf("full") }.stale)

        http.stop(0)
        // With the server down, a week fetched earlier returns from cache marked cached, and a
        // group never fetched fails with NetworkException.
        assertEquals(ScheduleResult(fresh.days, true, null), runBlocking { Api.groupSchedule("ИС-11") })
        assertTrue(error { Api.groupSchedule("ПК-12") } is NetworkException)
        val pdf = runBlocking { Api.pdf("full") }
        // PDFs behave the same way: the earlier download returns stale with its bytes, and one
        // never downloaded fails.
        assertEquals(true to "%PDF-1.4", pdf.stale to pdf.file.readText())
        assertTrue(error { Api.pdf("meals") } is NetworkException)
    }

    @Test
    fun adminActionsReloadOnlyOnSuccessAndUsersListSaysWhyItIsEmpty() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = AdminUi(activity, activity)
        // Settles before the routes are set and hits is cleared, so only the actions below are
        // counted.
        Device.settle(500)
        routes["/me"] = 200 to "{}"
        routes["/admin/users.json"] = 200 to "[]"
        hits.clear()
        // A failing action shows its message as a toast and sends no request.
        runBlocking { ui.runActionBody({ throw ApiException(400, "Пустой текст") }, "Готово") }
        assertEquals("Пустой текст" to emptyList<String>(), ShadowToast.getTextOfLatestToast() to hits)
        runBlocking { ui.runActionBody({ "" }, "Готово") }
        // A successful action reloads the panel; /admin/stats has no route and gets a 404, but its
        // hit still counts.
        assertEquals(listOf("/me", "/admin/stats", "/admin/users.json", "/admin/users.json"), hits)

        fun emptyText(query: String, filter: String): CharSequence {
            ui.filter = filter
            runBlocking { ui.loadUsersAction(query) }
            return ui.usersInfo.text
        }
        // The empty-list text depends on the case: no users for the all filter with no query, an
        // empty-filter text for banned, and nothing found once a query is given.
        assertEquals(activity.getString(R.string.admin_no_users), emptyText("", "all"))
        assertEquals(activity.getString(R.string.admin_empty_filter), emptyText("", "banned"))
        assertEquals(activity.getString(R.string.admin_nothing_found), emptyText("anna", "banned"))
        routes["/admin/users.json"] = 500 to """{"detail": "Сбой"}"""
        // A failed load shows the server's detail and leaves the adapter empty.
        assertEquals("Сбой", emptyText("", "all"))
        assertEquals(0, ui.usersAdapter.itemCount)
    }
}
