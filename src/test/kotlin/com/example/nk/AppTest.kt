/*
 * Shared base for the UI tests. Each test instance starts its own StubServer, points the app at it
 * through the nk.api system property, and runs MainActivity under Robolectric with native graphics
 * so views really draw. Calling launch again acts as a restart, because shared preferences survive
 * it. The helpers read the current screen, dialog texts and toasts, and the server's record of
 * this device.
 */
package com.example.nk

import android.view.View
import com.example.nk.stubs.Device
import com.example.nk.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Starts the server stand-in on a free port and MainActivity on it, as the device stand-in does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    /**
     * Runs in the field initializer, so the property is set before any launch.
     */
    val server = StubServer().start().also { System.setProperty("nk.api", it.url) }
    private var controller: ActivityController<MainActivity>? = null
    lateinit var app: MainActivity

    @After
    fun stop() {
        controller?.close()
        server.stop()
    }

    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("nkrp_app", 0)

    /** Starts the app; with a group, on a device whose user on the server has it. */
    fun launch(group: String? = null): MainActivity {
        if (group != null) {
            // commit writes synchronously, so the id is stored before the activity starts. An
            // existing server user keeps its other fields and only gets the new group.
            prefs().edit().putString("device_id", DEVICE).commit()
            (server.users[DEVICE] ?: server.register(DEVICE, "android")).group = group
        }
        // Closing the previous activity first makes a second launch a restart with the same
        // preferences.
        controller?.close()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        app = controller!!.get()
        Device.settle()
        return app
    }

    /**
     * Needs a stored device_id; after a launch without a group, this relies on the app having
     * written one itself.
     */
    fun me() = server.users.getValue(prefs().getString("device_id", null)!!)

    /**
     * Assumes the flipper's children follow the order of Screen.entries.
     */
    fun screen() = Screen.entries[app.findViewById<android.widget.ViewFlipper>(R.id.flipper).displayedChild]

    fun texts() = Device.texts(Device.topDialog()?.window?.decorView ?: app.window.decorView)

    fun tap(text: String) {
        assertTrue(text, Device.tap(app.window.decorView, text))
        Device.settle()
    }

    fun tap(id: Int) {
        app.findViewById<View>(id).performClick()
        Device.settle()
    }

    /**
     * Returns the newest toast, which may be left over from an earlier step if the last action
     * showed none.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

    companion object {
        const val DEVICE = "test-device"
    }
}
