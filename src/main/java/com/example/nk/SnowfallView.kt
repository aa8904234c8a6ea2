/*
 * Hosts the painter in a View and drives it with Choreographer frame callbacks: each frame
 * measures elapsed time, advances the painter, invalidates and reposts itself. frameScheduled
 * keeps at most one callback pending. The loop stops when snow is disabled, the view is hidden,
 * detached or has no size. Attaching, becoming visible, resizing or enabling snow restarts it.
 * lastFrameNanos is zeroed at every pause or resize, so the first frame afterwards uses a step of
 * 0.
 */
package com.example.nk

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import com.google.android.material.color.MaterialColors

class SnowfallView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    /**
     * Color comes from the theme's colorOnSurfaceVariant attribute, with 0 passed as the fallback.
     */
    private val painter = SnowPainter(
        density = resources.displayMetrics.density,
        flakeCount = 40,
        color = MaterialColors.getColor(this, com.google.android.material.R.attr.colorOnSurfaceVariant, 0)
    )
    private var lastFrameNanos = 0L
    private var flakesEnabled = true
    private var frameScheduled = false

    init {
        // Needed so onDraw runs even though the view has no background.
        setWillNotDraw(false)
        visibility = VISIBLE
    }

    fun setSnowEnabled(enabled: Boolean) {
        flakesEnabled = enabled
        // Disabling only redraws; onDraw then skips the painter, and any pending callback sees the
        // flag and stops the loop.
        if (enabled) scheduleFrame() else invalidate()
    }

    fun setSnowColor(color: Int) {
        painter.color = color
        invalidate()
    }

    fun setFlakeCount(count: Int) {
        painter.setFlakeCount(count)
        invalidate()
    }

    fun setParallax(offsetX: Float, offsetY: Float) {
        // No invalidate here; the new offset appears on the next animated frame.
        painter.setParallax(offsetX, offsetY)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        painter.resize(w, h)
        lastFrameNanos = 0L
        scheduleFrame()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (flakesEnabled) painter.draw(canvas)
    }

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            frameScheduled = false
            if (!flakesEnabled || !isShown || width <= 0 || height <= 0) {
                lastFrameNanos = 0L
                return
            }
            // Example: frames 16.7 ms apart give dt 0.0167; a 200 ms gap is capped to 0.033 below.
            // A zero dt makes update return early, so that frame only redraws.
            val dt = if (lastFrameNanos == 0L) 0f else (frameTimeNanos - lastFrameNanos) / 1_000_000_000f
            lastFrameNanos = frameTimeNanos
            // Cap the step so a long frame gap doesn't make the flakes jump
            painter.update(dt.coerceIn(0f, 0.033f))
            invalidate()
            scheduleFrame()
        }
    }

    private fun scheduleFrame() {
        if (frameScheduled || !flakesEnabled || !isAttachedToWindow || !isShown) return
        frameScheduled = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lastFrameNanos = 0L
        scheduleFrame()
    }

    override fun onDetachedFromWindow() {
        // Removed before super so no frame runs after detach.
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        frameScheduled = false
        lastFrameNanos = 0L
        super.onDetachedFromWindow()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) {
            lastFrameNanos = 0L
            scheduleFrame()
        } else {
            // Nothing is cancelled here; a pending callback sees !isShown and ends the loop.
            lastFrameNanos = 0L
        }
    }
}
