/*
 * Checks the styled look of the app. After launch, buttons have ripple backgrounds, cards are
 * glass panels, controls use the glass marker and track tints, and GlassEngine holds a soft
 * snapshot as wide as the window. The second test renders the profile's snowfall view into bitmaps
 * to check that it moves and goes blank when disabled.
 */
package com.example.nk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.example.nk.stubs.Device
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.radiobutton.MaterialRadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LookTest : AppTest() {
    /**
     * State used to read the checked colour out of a tint list.
     */
    private val checked = intArrayOf(android.R.attr.state_checked)

    @Test
    fun glassStylesTheTreeAndReadsTheCapturedRoot() {
        // Reset before launch, so the snapshot checked below comes from this launch only.
        GlassEngine.reset()
        launch("ИС-11")
        assertTrue(app.findViewById<View>(R.id.fullPdfBtn).background is RippleDrawable)
        assertTrue(app.findViewById<View>(R.id.settingsBtn).background is RippleDrawable)
        assertTrue(app.findViewById<View>(R.id.summaryCard).background is GlassPanel)
        // The first card of the shown day is styled as a glass panel as well.
        assertTrue(app.findViewById<LinearLayout>(R.id.lessonsContainer).getChildAt(0).background is GlassPanel)
        val marker = ContextCompat.getColor(app, R.color.glass_marker)
        assertEquals(marker, app.findViewById<MaterialRadioButton>(R.id.themeDark).buttonTintList!!.getColorForState(checked, 0))
        assertEquals(ContextCompat.getColor(app, R.color.glass_track_on),
            app.findViewById<MaterialSwitch>(R.id.switchUpdates).trackTintList!!.getColorForState(checked, 0))
        val soft = GlassEngine.snapshotSoft()
        assertNotNull(soft)
        assertEquals(app.window.decorView.width, soft!!.width)
    }

    @Test
    fun newYearCardSnowFallsBeneathItsTitle() {
        launch("ИС-11")
        tap(string(R.string.nav_profile))
        val card = app.findViewById<NewYearCardView>(R.id.newYearCard)
        // The snow is child 0 and the title child 1, so the snow is drawn first, beneath the
        // title.
        val snow = card.getChildAt(0) as SnowfallView
        assertEquals(string(R.string.ny_title), (card.getChildAt(1) as android.widget.TextView).text)
        fun frame(): List<Int> {
            val bitmap = Bitmap.createBitmap(snow.width, snow.height, Bitmap.Config.ARGB_8888)
            snow.draw(Canvas(bitmap))
            // Draws one frame into an ARGB bitmap and returns its pixels row by row; a value of 0
            // is a fully transparent pixel.
            return IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }.toList()
        }
        val first = frame()
        Device.settle(300)
        val later = frame()
        // After 300 ms, more than 50 pixels must be painted and the frame must differ from the
        // first one.
        assertTrue(later.count { it != 0 } > 50)
        assertNotEquals(first, later)
        snow.setSnowEnabled(false)
        assertTrue(frame().all { it == 0 })
    }
}
