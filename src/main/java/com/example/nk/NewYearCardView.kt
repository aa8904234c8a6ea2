package com.example.nk

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.content.ContextCompat

/**
 * New Year card with a snowfall layer placed beneath its content.
 */
class NewYearCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val snow = SnowfallView(context).apply {
        setFlakeCount(55)
        setSnowColor(ContextCompat.getColor(context, R.color.ny_snow))
        // Purely decorative, so it is hidden from accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    init {
        // Index 0 draws the snow beneath all later children. The zero size is overridden in
        // onLayout.
        addView(snow, 0, LayoutParams(0, 0))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs after super so the snow always covers the card's full bounds.
        snow.layout(0, 0, width, height)
    }

    /**
     * Passes the parallax offsets on to the snow layer.
     */
    fun setParallax(offsetX: Float, offsetY: Float) {
        snow.setParallax(offsetX, offsetY)
    }
}
