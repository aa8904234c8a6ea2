/*
 * Checks settings that survive a restart, the update check, broadcast notifications and the ban
 * screen. Each test drives the UI and changes the server's data between steps.
 */
package com.example.nk

import android.app.Notification
import android.app.NotificationManager
import android.content.res.Configuration
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatDelegate
import com.example.nk.stubs.StubServer
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    @Test
    fun switchAndThemeLastThroughARestart() {
        launch("ИС-11")
        tap(R.id.settingsBtn)
        assertEquals(Screen.SETTINGS, screen())
        // The switch starts on and this tap turns it off; the dark theme is picked too, and both
        // are read back after the relaunch.
        tap(R.id.switchUpdates)
        tap(R.id.themeDark)
        launch()
        assertFalse(app.findViewById<MaterialSwitch>(R.id.switchUpdates).isChecked)
        assertTrue(app.findViewById<RadioButton>(R.id.themeDark).isChecked)
        // The dark theme reaches both the AppCompat default mode and the activity's configuration.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(Configuration.UI_MODE_NIGHT_YES, app.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun updateCheckSaysNewerLatestOrFailed() {
        launch("ИС-11")
        assertTrue(app.findViewById<View>(R.id.updateBtn).isShown)
        tap(R.id.updateBtn)
        assertEquals(string(R.string.update_opened), toast())
        // The update button starts an activity with the site address and confirms it with a toast.
        assertEquals("https://app-site.example/app/", shadowOf(app).nextStartedActivity.dataString)
        tap(R.id.updateCheckBtn)
        // At first the server's version code is higher. Making it equal to the app's own gives the
        // latest message, and a stopped server gives the failure message.
        assertEquals(string(R.string.update_available, "7.3.0 global"), toast())
        server.data.getJSONObject("app").put("version_code", BuildConfig.VERSION_CODE)
        tap(R.id.updateCheckBtn)
        assertEquals(string(R.string.update_latest), toast())
        server.stop()
        tap(R.id.updateCheckBtn)
        assertEquals(string(R.string.update_check_failed), toast())
    }

    @Test
    fun broadcastBecomesOneNotification() {
        launch("ИС-11")
        // Added after the first launch, so only the next launch picks it up.
        server.broadcasts += StubServer.Message(1, "Каникулы", "С 29 декабря", null)
        launch()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("Каникулы"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) })
        assertEquals(1, AppSettings.lastBroadcastId)
        // The stored last broadcast id stops a third launch from posting the same broadcast again.
        launch()
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun banFromAnyCallShowsTheBanScreenUntilRetryFindsItLifted() {
        launch("ИС-11")
        // A ban on the server makes the next request, here for the teachers list, switch to the
        // ban screen and hide the navigation.
        me().banned = true
        tap(string(R.string.nav_teachers_short))
        assertEquals(Screen.BANNED, screen())
        assertTrue(texts().contains("Устройство заблокировано администратором"))
        assertFalse(app.findViewById<View>(R.id.navContainer).isShown)
        // Retry stays on the ban screen while the ban holds; once it is lifted, retry shows a
        // toast and returns to the schedule.
        tap(R.id.bannedRetryBtn)
        assertEquals(Screen.BANNED, screen())
        me().banned = false
        tap(R.id.bannedRetryBtn)
        assertEquals(string(R.string.banned_lifted), toast())
        assertEquals(Screen.SCHEDULE, screen())
    }
}
