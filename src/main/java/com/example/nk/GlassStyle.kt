/*
 * Gives Android views a glass look by building pill, panel and ripple backgrounds and tinting
 * cards, radios, switches and buttons from app colours and theme attributes. applyToActivity
 * styles cards, radios and switches in one walk, then hands buttons to restyleTree, which records
 * each styled view in a weak map so later passes skip it. installAutoStyler runs on every global
 * layout and folds bursts of ticks into one main-looper post through restyleScheduled, restyling
 * only the root held in autoRootRef. Dialogs are restyled through their decor view when shown. The
 * handler, flag, root reference and map are shared by every caller of this object.
 */
package com.example.nk

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.card.MaterialCardView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.radiobutton.MaterialRadioButton
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Стиль «стеклянного» интерфейса.
 */
object GlassStyle {
    /**
     * Posts to the main looper, so a scheduled restyle runs in a later UI-thread message rather
     * than inside the layout callback.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from the post until runScheduledRestyle starts, so layout ticks in that window add no
     * further posts.
     */
    private var restyleScheduled = false
    /**
     * Only the latest root passed to installAutoStyler; once it is collected, scheduled restyles
     * do nothing.
     */
    private var autoRootRef: WeakReference<View>? = null
    /**
     * Views already styled by restyleTree, with weak keys; a stored value is only ever true.
     */
    private val patched = WeakHashMap<View, Boolean>()

    fun panel(context: Context, cornerDp: Float): Drawable? {
        return GlassPanel(context, dp(context, cornerDp))
    }

    fun pill(context: Context, cornerDp: Float): Drawable? {
        return GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                ContextCompat.getColor(context, R.color.glass_pill_top),
                ContextCompat.getColor(context, R.color.glass_pill_bottom)
            )
        ).apply {
            cornerRadius = dp(context, cornerDp)
            // dpInt truncates, so 1dp at density 2.75 gives a 2px stroke.
            setStroke(dpInt(context, 1f), ContextCompat.getColor(context, R.color.glass_rim))
        }
    }

    fun ripple(context: Context, cornerDp: Float, brighter: Boolean = false): Drawable? {
        val highlight = ContextCompat.getColor(context, R.color.glass_highlight)
        // Replaces the highlight's own alpha with 0xCC, 204 of 255 or about 80% opacity.
        val color = if (brighter) ColorUtils.setAlphaComponent(highlight, 0xCC) else highlight
        // With a null mask the ripple is clipped to the rounded pill drawn beneath it.
        return RippleDrawable(ColorStateList.valueOf(color), pill(context, cornerDp), null)
    }

    /** Строка списка: стеклянная панель с откликом на нажатие. */
    fun applyRow(view: View, cornerDp: Float = 18f) {
        val ctx = view.context
        val highlight = ContextCompat.getColor(ctx, R.color.glass_highlight)
        // Same ripple as ripple(), but over a panel, and the highlight alpha stays unchanged.
        view.background = RippleDrawable(ColorStateList.valueOf(highlight), panel(ctx, cornerDp), null)
    }

    /** Строка из одной надписи: пилюля и цвет текста из темы. */
    fun applyRowLabel(label: TextView, cornerDp: Float = 18f) {
        val ctx = label.context
        label.background = ripple(ctx, cornerDp)
        // Falls back to opaque black when the theme has no colorOnSurface.
        label.setTextColor(colorAttr(ctx, com.google.android.material.R.attr.colorOnSurface, 0xFF000000.toInt()))
    }

    fun styleCard(card: MaterialCardView) {
        val ctx = card.context
        card.background = panel(ctx, 18f)
        // Zero elevation drops the card shadow, leaving the 1dp rim as the only edge.
        card.cardElevation = 0f
        card.strokeWidth = dpInt(ctx, 1f)
        card.setStrokeColor(ContextCompat.getColor(ctx, R.color.glass_rim))
    }

    /**
     * Окрасить радиокнопку (MaterialRadioButton) и переключатель (MaterialSwitch)
     * в цвета приложения и темы.
     */
    private fun applyRadio(radio: MaterialRadioButton?) {
        // Null is ignored, and runCatching drops any failure such as a missing resource.
        radio ?: return
        runCatching {
            val ctx = radio.context
            val checked = ContextCompat.getColor(ctx, R.color.glass_marker)
            val unchecked = colorAttr(
                ctx,
                com.google.android.material.R.attr.colorOnSurfaceVariant,
                0xFF888888.toInt()
            )
            // A ColorStateList takes the first matching state set; the empty set matches
            // everything, so it must stay last or the checked colour would never show.
            radio.buttonTintList = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
                ),
                intArrayOf(checked, unchecked)
            )
        }
    }

    private fun applySwitch(switch: MaterialSwitch?) {
        switch ?: return
        runCatching {
            val ctx = switch.context
            val trackOn = ContextCompat.getColor(ctx, R.color.glass_track_on)
            val trackOff = ContextCompat.getColor(ctx, R.color.glass_track_off)
            val thumbOn = ContextCompat.getColor(ctx, R.color.glass_marker)
            val thumbOff = colorAttr(
                ctx,
                com.google.android.material.R.attr.colorOnSurfaceVariant,
                0xFF888888.toInt()
            )
            // Both tint lists share one state array, so track and thumb switch colours together.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            )
            switch.trackTintList = ColorStateList(states, intArrayOf(trackOn, trackOff))
            switch.thumbTintList = ColorStateList(states, intArrayOf(thumbOn, thumbOff))
        }
    }

    fun applyButton(button: MaterialButton) {
        val ctx = button.context
        val text = colorAttr(ctx, com.google.android.material.R.attr.colorOnSurface, 0xFF000000.toInt())
        // Disabled buttons keep the pill but get faded text, as Material does.
        val colors = ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(ColorUtils.setAlphaComponent(text, 0x61), text)
        )
        button.background = ripple(ctx, 20f)
        // the style's backgroundTint would paint the whole pill in the primary colour
        button.backgroundTintList = null
        button.setTextColor(colors)
        // The icon follows the same enabled and disabled colours as the text.
        button.iconTint = colors
    }

    /** Всё дерево окна: карточки, радиокнопки, переключатели и кнопки; снимок для стекла. */
    fun applyToActivity(root: View) {
        // Depth-first over every view; each view gets at most one style, taken from the first
        // matching type.
        fun walk(view: View) {
            when (view) {
                is MaterialCardView -> styleCard(view)
                is MaterialRadioButton -> applyRadio(view)
                is MaterialSwitch -> applySwitch(view)
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        // Buttons go through restyleTree so the patched map stops them being styled again by later
        // layout passes.
        restyleTree(root)
        GlassEngine.request(root)
    }

    /** Новые кнопки дерева стилизуются после каждого прохода разметки, а стекло переснимается. */
    fun installAutoStyler(root: View) {
        autoRootRef = WeakReference(root)
        // Fires after every layout pass, which is why the restyle goes through scheduleRestyle
        // rather than running at once.
        root.viewTreeObserver.addOnGlobalLayoutListener {
            onAutoStylerTick()
            GlassEngine.request(root)
        }
    }

    private fun onAutoStylerTick() {
        scheduleRestyle()
    }

    /**
     * Runs synchronously on the given root, ignoring autoRootRef and the scheduling flag.
     */
    fun restyleNow(root: View) {
        restyleTree(root)
    }

    private fun scheduleRestyle() {
        // Five layout ticks before the posted message runs still lead to one restyle.
        if (restyleScheduled) return
        restyleScheduled = true
        handler.post { runScheduledRestyle() }
    }

    private fun runScheduledRestyle() {
        // Cleared before the work, so layout caused by this restyle can schedule one more pass.
        restyleScheduled = false
        runCatching {
            val root = autoRootRef?.get()
            // A non-local return from this function, since runCatching is inline; a collected root
            // ends the pass.
            if (root == null) return
            restyleTree(root)
        }
    }

    /**
     * Рекурсивно стилизует кнопки дерева [view], каждую не более одного раза.
     */
    private fun restyleTree(view: View) {
        runCatching {
            // Also true for views not in the map, where the lookup returns null.
            if (patched[view] != true) {
                when {
                    // MaterialButton must be tested before Button, its superclass, or it would get
                    // the plain style.
                    view is MaterialButton -> {
                        // toggle-кнопки не трогаем
                        if (view.parent !is MaterialButtonToggleGroup) {
                            applyButton(view)
                            patched[view] = true
                        }
                    }
                    view is ImageButton -> {
                        applyImageButton(view)
                        patched[view] = true
                    }
                    view is Button -> {
                        applyPlainButton(view)
                        patched[view] = true
                    }
                }
            }
        }
        // в toggle-группу не спускаемся
        if (view is ViewGroup && view !is MaterialButtonToggleGroup) {
            for (i in 0 until view.childCount) {
                runCatching { restyleTree(view.getChildAt(i)) }
            }
        }
    }

    fun applyImageButton(button: ImageButton) {
        // Called directly, this styles the button without recording it in the patched map.
        button.background = ripple(button.context, 24f, brighter = true)
    }

    /** Обычная (не Material) кнопка: фон со скруглением 20dp и цвет текста из темы. */
    private fun applyPlainButton(button: Button) {
        runCatching {
            val ctx = button.context
            // let guards the nullable return, keeping the old background if none is made.
            ripple(ctx, 20f, false)?.let { button.background = it }
            button.setTextColor(
                colorAttr(ctx, com.google.android.material.R.attr.colorOnSurface, 0xFF000000.toInt())
            )
        }
    }

    fun autoStyleDialog(dialog: Dialog) {
        // Runs on every show, and the map keeps buttons already styled from being styled again.
        dialog.setOnShowListener { restyleDialogWindow(dialog) }
    }

    private fun restyleDialogWindow(dialog: Dialog) {
        runCatching {
            // Before the dialog has a window, or if its decor is not a ViewGroup, nothing happens.
            val w = dialog.window ?: return
            val v = (w.decorView as? ViewGroup) ?: return
            restyleTree(v)
        }
    }

    /**
     * At density 3.0, 18dp becomes 54px.
     */
    private fun dp(context: Context, value: Float): Float =
        value * context.resources.displayMetrics.density

    private fun dpInt(context: Context, value: Float): Int =
        (value * context.resources.displayMetrics.density).toInt()

    private fun colorAttr(context: Context, attr: Int, fallback: Int): Int {
        val tv = TypedValue()
        // Returns the fallback when the theme does not define the attribute.
        return if (context.theme.resolveAttribute(attr, tv, true)) tv.data else fallback
    }
}
