/*
 * Paints a rounded glass surface as a Drawable for the view it is attached to. draw clips to the
 * rounded rect, registers the host view with GlassEngine and tries to paint the blurred snapshot
 * at the view's place in the root, then a lens shader over the raw snapshot; when a piece is
 * missing it falls back to a vertical gradient fill. A highlight over the top half and a thin rim
 * stroke follow on every path. paint and rect are reused between steps, so each step clears
 * paint.shader after drawing.
 */
package com.example.nk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat

/**
 * Стеклянная панель: часть мягкого снимка GlassEngine за панелью, поверх неё линза
 * GlassShader по сырому снимку (API 33+) или простая заливка, затем блик и кромка.
 */
internal class GlassPanel(private val context: Context, private val radius: Float) : Drawable() {
    /**
     * Used for the rim width, its inset and the lens parameter.
     */
    private val density = context.resources.displayMetrics.density
    private fun color(id: Int) = ContextCompat.getColor(context, id)
    private val fillTop = color(R.color.glass_fill_top)
    private val fillBottom = color(R.color.glass_fill_bottom)
    private val highlight = color(R.color.glass_highlight)
    private val rimLight = color(R.color.glass_rim_light)
    private val rimDark = color(R.color.glass_rim_dark)
    /**
     * The panel color as 0..1 channels for the shader, e.g. red 255 becomes 1f and 128 about
     * 0.502f.
     */
    private val tint = color(R.color.glass_panel).let {
        floatArrayOf(Color.red(it) / 255f, Color.green(it) / 255f, Color.blue(it) / 255f)
    }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = density }
    private val rect = RectF()
    private val clip = Path()
    /**
     * Reused on each draw for window positions, so drawing allocates no arrays.
     */
    private val at = IntArray(2)
    private val rootAt = IntArray(2)

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) return
        rect.set(bounds)
        clip.reset()
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)
        // The host is the view this drawable is attached to; when it is not a View the backdrop is
        // skipped.
        val host = callback as? View
        GlassEngine.register(host)
        val soft = GlassEngine.snapshotSoft()
        // The plain gradient is used when there is no host, no soft snapshot, or drawBackdrop
        // declines.
        if (host == null || soft == null || !drawBackdrop(canvas, host, soft)) fill(canvas, fillTop, fillBottom, rect.bottom)
        // The highlight fades to transparent at the vertical center.
        fill(canvas, highlight, Color.TRANSPARENT, rect.centerY())
        canvas.restore()
        // The rim is drawn after restore so the clip does not cut it; with density 2 the rect
        // shrinks by 1px so the 2px stroke lies fully inside the bounds.
        rim.shader = LinearGradient(0f, rect.top, 0f, rect.bottom, rimLight, rimDark, Shader.TileMode.CLAMP)
        rect.inset(density / 2, density / 2)
        canvas.drawRoundRect(rect, radius, radius, rim)
    }

    /** Размытый снимок за панелью и линза; false — линзы нет, нужна простая заливка. */
    private fun drawBackdrop(canvas: Canvas, host: View, soft: Bitmap): Boolean {
        host.getLocationInWindow(at)
        host.rootView.getLocationInWindow(rootAt)
        // Offset of the view from the root's origin, used as the top-left of the snapshot region
        // behind it.
        val x = at[0] - rootAt[0]
        val y = at[1] - rootAt[1]
        // The source region has the panel's size, so the snapshot is copied one to one behind the
        // panel.
        canvas.drawBitmap(soft, Rect(x, y, x + bounds.width(), y + bounds.height()), rect, paint)
        // Returning false here leaves the blurred image drawn, and the caller's gradient fill then
        // paints on top of it.
        val raw = GlassEngine.snapshotRaw() ?: return false
        // RuntimeShader needs API 33 and a hardware canvas; software drawing keeps the plain fill
        val lens = (if (Build.VERSION.SDK_INT >= 33 && canvas.isHardwareAccelerated) GlassShader.obtain() else null) ?: return false
        // The lens also gets the same offset, the corner radius, the tint and 1.5 density-scaled
        // pixels.
        if (!GlassShader.configure(lens, raw, bounds.width(), bounds.height(), x.toFloat(), y.toFloat(), radius, tint, 1.5f * density)) return false
        paint.shader = lens
        canvas.drawRect(rect, paint)
        paint.shader = null
        return true
    }

    /**
     * Vertical gradient from the top of rect to end; CLAMP holds the bottom color below end.
     */
    private fun fill(canvas: Canvas, top: Int, bottom: Int, end: Float) {
        paint.shader = LinearGradient(0f, rect.top, 0f, end, top, bottom, Shader.TileMode.CLAMP)
        canvas.drawRect(rect, paint)
        paint.shader = null
    }

    override fun setAlpha(alpha: Int) {
        // Only paint takes the alpha; the rim paint keeps its own.
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
