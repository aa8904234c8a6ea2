package com.example.nk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.View
import android.view.Window
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Capture-once glass engine.
 *
 * All glass surfaces READ the same two bitmaps:
 *  - raw : the captured content of the root view.
 *  - soft: downsampled + separably blurred copy of raw — fuel for glassmorphism.
 *
 * On API 26+ the raw content is captured via PixelCopy.request(Window,…), which grabs
 * the window's already-composited pixels. Without a window or on older API the
 * root view is drawn into the bitmap with View.draw().
 */
object GlassEngine {

    // Debug switch for dumping captured frames; debugDump() currently does nothing.
    private const val DEBUG_DUMP = false

    // Как сильно уменьшаем кадр перед blur: меньше = резче/дороже, больше = мягче/быстрее.
    private const val DOWNSCALE = 6
    // Minimum time between two captures while a snapshot exists.
    private const val MIN_INTERVAL_MS = 150L

    /**
     * Every flag below is read and written on the main thread, because both the delayed capture
     * and the PixelCopy callback are posted to this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var raw: Bitmap? = null
    private var soft: Bitmap? = null
    private var small: Bitmap? = null

    private var lastCapture = 0L
    private var scheduled = false
    private var capturing = false
    private var disabled = false
    private var rootRef: WeakReference<View>? = null

    // Registered glass views, held weakly so detached views can be collected.
    private val glassViews = WeakHashMap<View, Boolean>()

    fun reset() {
        try {
            raw = null
            soft = null
            small = null
            lastCapture = 0L
            scheduled = false
            capturing = false
            glassViews.clear()
        } catch (_: Throwable) {
        }
    }

    /** Registers a glass view so it is invalidated after every capture. */
    fun register(view: View?) {
        if (view == null || disabled) return
        try {
            glassViews[view] = true
        } catch (_: Throwable) {
        }
    }

    fun snapshotRaw(): Bitmap? = raw
    fun snapshotSoft(): Bitmap? = soft

    /**
     * Remembers the root view of [view] and schedules a capture, unless one is already
     * pending or running, or the last snapshot is younger than MIN_INTERVAL_MS.
     */
    fun request(view: View?) {
        if (disabled || view == null) return
        try {
            // The root is stored before the throttle checks, so even a skipped request updates
            // which root the next capture reads.
            rootRef = WeakReference(view.rootView)
            val now = SystemClock.uptimeMillis()
            // Throttling applies only once a snapshot exists. For example, with the last capture
            // at 1000 ms, a request at 1100 is dropped and one at 1150 schedules a capture.
            if (raw != null && now - lastCapture < MIN_INTERVAL_MS) return
            // At most one capture is pending or running at a time.
            if (scheduled || capturing) return
            scheduled = true
            // Capture 30 ms later on the main thread.
            handler.postDelayed({ scheduled = false; capture() }, 30L)
        } catch (_: Throwable) {
        }
    }

    /** Ask every registered glass panel to redraw (call right after capture). */
    fun invalidateAll() {
        try {
            for (v in glassViews.keys) v?.invalidate()
        } catch (_: Throwable) {
        }
    }

    /**
     * Re-captures the last remembered root view and redraws the panels, with the same
     * throttling as request().
     */
    fun requestRefresh() {
        try {
            val now = SystemClock.uptimeMillis()
            if (raw != null && now - lastCapture < MIN_INTERVAL_MS) return
            if (scheduled || capturing) return
            scheduled = true
            handler.postDelayed({ scheduled = false; capture() }, 30L)
        } catch (_: Throwable) {
        }
    }

    /**
     * When a capture finishes, `capturing` is false again, whether it succeeded, failed or threw.
     */
    private fun capture() {
        if (disabled || capturing) return
        capturing = true
        try {
            val root = rootRef?.get() ?: run { capturing = false; return }
            val w = root.width; val h = root.height
            // The root has not been laid out yet, so there is nothing to capture.
            if (w <= 0 || h <= 0) { capturing = false; return }

            // Reuse raw bitmap if dims match, else reallocate.
            val target = raw?.takeIf { it.width == w && it.height == h && !it.isRecycled }
                ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { raw = it }

            // API 26+ with a window → PixelCopy.request(Window) grabs the composited
            // frame asynchronously; the callback clears `capturing`.
            // Otherwise → recursive View.draw().
            val win = windowOf(root)
            if (Build.VERSION.SDK_INT >= 26 && win != null) {
                // `capturing` stays true until this callback runs, which blocks new captures
                // meanwhile. On failure `lastCapture` is left unchanged, so the throttle won't
                // delay a retry.
                PixelCopy.request(win, target, { result ->
                    if (result == PixelCopy.SUCCESS) {
                        try {
                            lastCapture = SystemClock.uptimeMillis()
                            buildSoft(target)
                            debugDump(root, target)
                            invalidateAll()
                        } catch (_: Throwable) { /* transient */ }
                    }
                    capturing = false
                }, handler)
                // `capturing` is cleared in the callback, not here.
                return
            }

            // Fallback: recursive View.draw().
            val c = Canvas(target)
            // Clearing first stops transparent parts of the root from keeping the previous frame's
            // pixels.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // The timestamp is set before drawing, so a draw that throws still counts toward the
            // throttle.
            lastCapture = SystemClock.uptimeMillis()
            try { root.draw(c) } catch (_: Throwable) { /* transient */ }
            buildSoft(target)
            debugDump(root, target)
            invalidateAll()
            capturing = false
        } catch (_: Throwable) {
            // Clearing here keeps an exception, including one from PixelCopy.request, from
            // blocking all later captures.
            capturing = false
        }
    }

    /** Walk the view's context chain to find the Activity and its Window. */
    private fun windowOf(view: View): Window? {
        try {
            var ctx: Context? = view.context
            // The walk stops at the first context that is not a ContextWrapper; no Activity means
            // null, and the caller uses the View.draw path.
            while (ctx is ContextWrapper) {
                if (ctx is Activity) return ctx.window
                ctx = ctx.baseContext
            }
        } catch (_: Throwable) { /* context chain weirdness — fall through */ }
        return null
    }

    private fun buildSoft(source: Bitmap) {
        // For example, 1080x2340 becomes 180x390. The minimum of 1 covers sides shorter than
        // DOWNSCALE.
        val sw = (source.width / DOWNSCALE).coerceAtLeast(1)
        val sh = (source.height / DOWNSCALE).coerceAtLeast(1)
        val s = small?.takeIf { it.width == sw && it.height == sh && !it.isRecycled }
            ?: Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888).also { small = it }
        val sc = Canvas(s)
        sc.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val p = Paint(Paint.FILTER_BITMAP_FLAG)
        sc.drawBitmap(source, null, Rect(0, 0, sw, sh), p)
        // Radius 7 on the small bitmap is a 15 px box, about 90 px at full size with DOWNSCALE 6.
        boxBlur(s, 7)
        // Scaling back up to the source size lets soft share raw's coordinates.
        val u = soft?.takeIf { it.width == source.width && it.height == source.height && !it.isRecycled }
            ?: Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888).also { soft = it }
        val uc = Canvas(u)
        uc.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        uc.drawBitmap(s, null, Rect(0, 0, source.width, source.height), Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
    }

    private fun debugDump(root: View, bitmap: Bitmap) {
    }

    private fun boxBlur(bitmap: Bitmap, radius: Int) {
        val w = bitmap.width; val h = bitmap.height
        // Nothing to average on a single row or column, or with a zero radius.
        if (w <= 1 || h <= 1 || radius <= 0) return
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        val tmp = IntArray(w * h)
        // The horizontal pass writes into tmp and the vertical pass writes back into px, so px
        // holds the result that setPixels stores.
        blurPass(px, tmp, w, h, radius, horizontal = true)
        blurPass(tmp, px, w, h, radius, horizontal = false)
        bitmap.setPixels(px, 0, w, 0, 0, w, h)
    }

    private fun blurPass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        // Window width. With r = 7 it is 15, and a channel sum stays at or below 15 * 255.
        val div = r * 2 + 1
        if (horizontal) {
            for (y in 0 until h) {
                val row = y * w
                var a = 0; var rr = 0; var g = 0; var b = 0
                for (i in -r..r) {
                    // Indices are clamped, so pixels past the edge repeat the border pixel.
                    val c = src[i.coerceIn(0, w - 1) + row]
                    a += (c ushr 24) and 0xFF; rr += (c ushr 16) and 0xFF
                    g += (c ushr 8) and 0xFF; b += c and 0xFF
                }
                for (x in 0 until w) {
                    // The current average is written before sliding. Integer division truncates
                    // each channel.
                    dst[x + row] = ((a / div) shl 24) or ((rr / div) shl 16) or ((g / div) shl 8) or (b / div)
                    val out = src[(x - r).coerceIn(0, w - 1) + row]
                    // The window moves from [x-r, x+r] to [x-r+1, x+r+1].
                    val `in` = src[(x + r + 1).coerceIn(0, w - 1) + row]
                    a += ((`in` ushr 24) and 0xFF) - ((out ushr 24) and 0xFF)
                    rr += ((`in` ushr 16) and 0xFF) - ((out ushr 16) and 0xFF)
                    g += ((`in` ushr 8) and 0xFF) - ((out ushr 8) and 0xFF)
                    b += (`in` and 0xFF) - (out and 0xFF)
                }
            }
        } else {
            for (x in 0 until w) {
                var a = 0; var rr = 0; var g = 0; var b = 0
                for (i in -r..r) {
                    val c = src[x + i.coerceIn(0, h - 1) * w]
                    a += (c ushr 24) and 0xFF; rr += (c ushr 16) and 0xFF
                    g += (c ushr 8) and 0xFF; b += c and 0xFF
                }
                for (y in 0 until h) {
                    dst[x + y * w] = ((a / div) shl 24) or ((rr / div) shl 16) or ((g / div) shl 8) or (b / div)
                    val out = src[x + (y - r).coerceIn(0, h - 1) * w]
                    val `in` = src[x + (y + r + 1).coerceIn(0, h - 1) * w]
                    a += ((`in` ushr 24) and 0xFF) - ((out ushr 24) and 0xFF)
                    rr += ((`in` ushr 16) and 0xFF) - ((out ushr 16) and 0xFF)
                    g += ((`in` ushr 8) and 0xFF) - ((out ushr 8) and 0xFF)
                    b += (`in` and 0xFF) - (out and 0xFF)
                }
            }
        }
    }
}
