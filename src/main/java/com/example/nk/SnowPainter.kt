/*
 * Simulates and draws a field of small translucent circles that fall, sway sideways on a sine wave
 * and shift with a shared parallax offset. update advances every flake by elapsed seconds and
 * respawns those that pass the bottom, while draw renders them without changing state. Both do
 * nothing until resize has supplied a positive width and height. setFlakeCount, reset and resize
 * clear the flake list, and ensureFlakes refills it up to flakeCount, called from resize and
 * update but not from draw.
 */
package com.example.nk

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.sin
import kotlin.random.Random

internal class SnowPainter(
    private val density: Float,
    private var flakeCount: Int = 40,
    var color: Int = Color.WHITE
) {
    /**
     * Mutable per-flake state, reused in place on respawn; baseX is the x before sway, phase
     * drives the sine sway, and parallax scales the shared offset for this flake.
     */
    private class Flake(
        var baseX: Float = 0f,
        var y: Float = 0f,
        var radius: Float = 0f,
        var speed: Float = 0f,
        var amplitude: Float = 0f,
        var phase: Float = 0f,
        var phaseSpeed: Float = 0f,
        var alpha: Int = 255,
        var parallax: Float = 1f
    )

    private val flakes = ArrayList<Flake>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val random = Random(System.nanoTime())
    private var width = 0
    private var height = 0
    private var offsetX = 0f
    private var offsetY = 0f

    fun setParallax(x: Float, y: Float) {
        offsetX = x
        offsetY = y
    }

    fun setFlakeCount(newCount: Int) {
        // The list is refilled on the next update or resize, so draw alone shows nothing until
        // then.
        if (flakeCount == newCount) return
        flakeCount = newCount
        flakes.clear()
    }

    fun resize(w: Int, h: Int) {
        // Unchanged sizes keep the current flakes, so repeated layout passes do not reshuffle
        // them.
        if (w == width && h == height) return
        width = w
        height = h
        flakes.clear()
        ensureFlakes()
    }

    fun reset() {
        flakes.clear()
    }

    fun update(dtSec: Float) {
        if (width <= 0 || height <= 0 || dtSec <= 0f) return
        ensureFlakes()
        for (i in flakes.indices) {
            val f = flakes[i]
            f.y += f.speed * dtSec
            f.phase += f.phaseSpeed * dtSec
            // Respawn flakes drawn below the visible area, shifted so they are drawn above its top
            if (f.y + offsetY * f.parallax - f.radius > height) {
                initFlake(f, fromTop = true)
                // Subtracting the offset makes the drawn y, f.y + offsetY * parallax, land at the
                // spawn height above the top whatever the current parallax shift is.
                f.y -= offsetY * f.parallax
            }
        }
    }

    fun draw(canvas: Canvas) {
        if (width <= 0 || height <= 0) return
        paint.color = color
        for (i in flakes.indices) {
            val f = flakes[i]
            paint.alpha = f.alpha
            // Example: baseX 100, amplitude 4, phase π/2, offsetX 10 and parallax 0.5 give 100 + 4
            // + 5 = 109.
            val x = f.baseX + sin(f.phase) * f.amplitude + offsetX * f.parallax
            val y = f.y + offsetY * f.parallax
            // Only x is clamped, keeping the whole circle inside the width; y stays free so flakes
            // enter above and leave below.
            val clampedX = x.coerceIn(f.radius, width - f.radius)
            canvas.drawCircle(clampedX, y, f.radius, paint)
        }
    }

    private fun ensureFlakes() {
        while (flakes.size < flakeCount) {
            val f = Flake()
            initFlake(f, fromTop = false)
            flakes.add(f)
        }
    }

    private fun initFlake(f: Flake, fromTop: Boolean) {
        // Ranges: radius 1.2–3.4 dp, speed 14–44 dp per second, amplitude 1.5–6 dp, phaseSpeed
        // 0.6–1.6 rad per second, alpha 110–219, parallax 0.45–1.6.
        f.radius = dp(1.2f) + random.nextFloat() * dp(2.2f)
        f.baseX = random.nextFloat() * width
        // Respawns start within 15% of the height above the top, while the initial fill spreads
        // flakes over the whole height so the view doesn't start empty.
        f.y = if (fromTop) -f.radius - random.nextFloat() * height * 0.15f else random.nextFloat() * height
        f.speed = dp(14f) + random.nextFloat() * dp(30f)
        f.amplitude = dp(1.5f) + random.nextFloat() * dp(4.5f)
        // 6.28 is about one full sine cycle, so starting sway positions are spread evenly.
        f.phase = random.nextFloat() * 6.28f
        f.phaseSpeed = 0.6f + random.nextFloat() * 1.0f
        f.alpha = 110 + random.nextInt(110)
        f.parallax = 0.45f + random.nextFloat() * 1.15f
    }

    private fun dp(value: Float): Float = value * density
}
