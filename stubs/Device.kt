package com.example.nk.stubs

import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.example.nk.MainActivity
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Device stand-in: the host's part of starting the app, run by JUnitCore (see README). It starts
 * the server stand-in on a free port of 127.0.0.1, points the app at it (nk.api), launches
 * MainActivity under Robolectric, lets the main looper and the app's IO settle, prints the texts of
 * the screen that shows (and of a dialog over it), the toast and the notifications shown since the
 * last print, and saves the screen as target/screen.png.
 * The texts in -Dnk.taps, split by ";", are taps: the shown view with that text is clicked, and
 * the screen is printed again; "type:…" types into the first empty field instead.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
class Device {
    @Test
    fun start() {
        val server = StubServer().start()
        System.setProperty("nk.api", server.url)
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
                settle()
                print(controller.get().window.decorView)
                System.getProperty("nk.taps", "").split(";").filter { it.isNotBlank() }.forEach { text ->
                    // the controller holds the activity that a recreate (a theme change) makes
                    val window = controller.get().window.decorView
                    val done = if (text.startsWith("type:")) type(window, text.removePrefix("type:")) else tap(window, text.trim())
                    if (!done) println("-- nowhere to: $text")
                    settle()
                    print(controller.get().window.decorView)
                }
            }
        } finally {
            server.stop()
        }
    }

    private var toastsShown = 0
    private val notificationsShown = HashSet<Notification>()

    private fun print(window: View) {
        println("== screen")
        texts(window).forEach(::println)
        topDialog()?.let { dialog ->
            println("== dialog")
            texts(dialog.window!!.decorView).forEach(::println)
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount()
            println("== toast")
            println(ShadowToast.getTextOfLatestToast())
        }
        shadowOf(window.context.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { notificationsShown.add(it) }.forEach {
                println("== notification")
                println(it.extras.getCharSequence(Notification.EXTRA_TITLE))
                println(it.extras.getCharSequence(Notification.EXTRA_TEXT))
            }
        if (window.width == 0 || window.height == 0) return println("== not laid out yet, target/screen.png not saved")
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        window.draw(canvas)
        // a dialog's window stands dimmed over the activity, centred as the window manager puts it
        topDialog()?.window?.decorView?.let { dialog ->
            canvas.drawColor(0x80000000.toInt())
            canvas.translate((window.width - dialog.width) / 2f, (window.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        // written whole, then moved over the last one, so that starts at the same time leave one whole screen
        val file = File.createTempFile("screen", ".png", File("target"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Files.move(file.toPath(), Path.of("target/screen.png"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        println("== saved target/screen.png")
    }

    companion object {
        /**
         * Runs the main looper, its clock in 50 ms steps with frames 16 ms apart as on a display (so
         * that a running animation lets each step end), for at least millis of its clock, then until
         * the app's work is done for three steps in a row: each shown window laid out, nothing due on
         * the looper and no coroutine worker busy. A busy machine takes longer, for up to a minute.
         */
        fun settle(millis: Long = 1500) {
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            val looper = shadowOf(Looper.getMainLooper())
            val end = System.currentTimeMillis() + 60_000
            var run = 0L
            var quiet = 0
            while (quiet < 3 && System.currentTimeMillis() < end) {
                try {
                    looper.idleFor(Duration.ofMillis(50))
                } catch (e: NullPointerException) {
                    // Robolectric's recreate asks the new window for focus before its first frame,
                    // which a paused Choreographer gives a step later; the activity is up by then
                    if (e.stackTrace.none { it.methodName == "windowFocusChanged" }) throw e
                }
                run += 50
                Thread.sleep(10)
                quiet = if (run >= millis && looper.isIdle && laidOut() && !working()) quiet + 1 else 0
            }
        }

        private fun laidOut() = WindowManagerGlobal.getInstance().windowViews
            .all { !it.isShown || it.width > 0 && it.height > 0 && !it.isLayoutRequested }

        private fun working() = Thread.getAllStackTraces().keys
            .any { it.name.startsWith("DefaultDispatcher-worker") && (it.state == Thread.State.RUNNABLE || it.state == Thread.State.BLOCKED) }

        /**
         * A touch on the shown text (or content description), in the dialog over window if there
         * is one: the nearest clickable view takes it (a button first, where a label has the same
         * text), or the list the row stands in. false: no such text shows.
         */
        fun tap(window: View, text: String): Boolean {
            val shown = views(topDialog()?.window?.decorView ?: window)
                .filter { ((it as? TextView)?.text ?: it.contentDescription)?.toString() == text }
            var v: View = shown.firstOrNull { it.isClickable } ?: shown.firstOrNull() ?: return false
            while (!v.isClickable && v.parent !is AdapterView<*>) v = v.parent as? View ?: return true
            val list = v.parent
            if (!v.isClickable && list is AdapterView<*>) list.performItemClick(v, list.getPositionForView(v), 0) else v.performClick()
            return true
        }

        /** Keys typed into the first empty field shown (in the dialog over window if there is one). */
        fun type(window: View, text: String): Boolean {
            val field = views(topDialog()?.window?.decorView ?: window).filterIsInstance<EditText>().firstOrNull { it.text.isEmpty() }
            field?.setText(text)
            return field != null
        }

        fun topDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

        /** Shown views of the tree, depth first. */
        fun views(root: View): List<View> =
            if (!root.isShown) emptyList()
            else listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

        fun texts(root: View): List<String> =
            views(root).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }
    }
}
