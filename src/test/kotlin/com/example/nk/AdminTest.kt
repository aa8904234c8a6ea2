/*
 * Drives the admin panel through the UI against the test server. One test logs in with a password,
 * reads the stats, sends a broadcast and logs out. The other searches, filters, bans and unbans
 * users. Every tap settles the device, so each assertion sees both the screen and the server state
 * after the action has finished.
 */
package com.example.nk

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.nk.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminTest : AppTest() {
    /**
     * Writes into a field of the topmost dialog. It fails with a null error when no dialog is
     * open, so it must follow the tap that opens one.
     */
    private fun type(id: Int, text: String) {
        Device.topDialog()!!.findViewById<EditText>(id).setText(text)
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, in on-screen order, not
     * everything the adapter holds.
     */
    private fun users() = app.findViewById<RecyclerView>(R.id.adminUsersList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.adminUserNick).text.toString() }
    }

    @Test
    fun loginSeeStatsBroadcastAndLogout() {
        launch("ИС-11")
        tap(string(R.string.nav_profile))
        tap(R.id.adminLoginBtn)
        // A wrong password keeps the current screen and reports the error through a toast.
        type(R.id.dialogInput, "неверный")
        tap(string(R.string.ok))
        assertEquals("Неверный пароль", toast())
        tap(R.id.adminLoginBtn)
        type(R.id.dialogInput, "snowglass")
        tap(string(R.string.ok))
        assertEquals(Screen.ADMIN, screen())
        assertTrue(me().isOwner)
        // Stats come as value-then-label pairs in grid order: four users, one admin, one banned
        // user and three groups.
        assertEquals(listOf("4", "Пользователи", "1", "Администраторы", "1", "Заблокированы", "3", "Группы"),
            Device.texts(app.findViewById(R.id.adminStatsGrid)))
        assertTrue(texts().contains(string(R.string.nav_admin_short)))

        tap(R.id.adminBroadcastBtn)
        type(R.id.broadcastTitle, "Каникулы")
        type(R.id.broadcastText, "С 29 декабря")
        tap(string(R.string.admin_send))
        assertEquals("С 29 декабря", server.broadcasts.single().text)
        assertEquals(listOf(string(R.string.admin_broadcast_sent), "Рассылка №1 отправлена", string(R.string.ok)), texts())
        tap(string(R.string.ok))

        tap(R.id.adminLogoutBtn)
        // The admin flag on the server is already cleared while the confirmation dialog is still
        // open.
        assertFalse(me().isAdmin)
        tap(string(R.string.ok))
        assertEquals(Screen.PROFILE, screen())
        assertFalse(texts().contains(string(R.string.nav_admin_short)))
    }

    @Test
    fun usersSearchFilterBanAndUnban() {
        // Marking this device as admin on the server before launch shows the admin tab without a
        // password login.
        server.register(DEVICE, "android").isAdmin = true
        launch("ИС-11")
        tap(string(R.string.nav_admin_short))
        tap(R.id.adminUsersBtn)
        assertEquals(4, app.findViewById<RecyclerView>(R.id.adminUsersList).adapter!!.itemCount)
        val search = app.findViewById<EditText>(R.id.adminSearchInput)
        search.setText("ИС-")
        Device.settle()
        assertEquals(listOf("anna", "Марк", "без ника"), users())
        // The search is cleared first, so only the banned filter narrows the list.
        search.setText("")
        tap(R.id.adminFilterBanned)
        assertEquals(listOf("Марк"), users())

        tap("Марк")
        tap(string(R.string.admin_unban))
        assertFalse(server.users.getValue("seed-mark").banned)
        tap(string(R.string.ok))
        // Once the only banned user is unbanned, nothing matches the banned filter, and the list
        // says so instead of staying blank.
        assertEquals(string(R.string.admin_empty_filter), app.findViewById<TextView>(R.id.adminUsersInfo).text)
        tap(R.id.adminFilterAll)
        tap("anna")
        tap(string(R.string.admin_ban))
        assertTrue(server.users.getValue("seed-anna").banned)
    }
}
