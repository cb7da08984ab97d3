package dev.pov.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

/**
 * Draws a rank number as filled digits with an outline, sized from the view height.
 */
internal class RankNumberView(
    context: Context,
    private val rank: String,
    private val fill: Int,
    private val outline: Int,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Distance from the view's right edge to where the digits end. */
    var posterInset = 0f

    init {
        paint.typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
        paint.textAlign = Paint.Align.RIGHT
        // Tighten the digits.
        paint.letterSpacing = -0.08f
        // Decorative: not focusable and hidden from accessibility.
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // A hardware layer keeps redraws of the two text passes cheap.
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Text size follows the height on every draw, so the digits rescale when the view is
        // resized.
        paint.textSize = height * 0.92f
        // Right-align the digits at the view's current width minus the poster inset.
        val anchorX = width - posterInset
        // Lifts the baseline by part of the descent so the digits sit near the bottom edge without
        // being clipped.
        val baseline = height - paint.descent() * 0.35f
        paint.style = Paint.Style.FILL
        paint.color = fill
        canvas.drawText(rank, anchorX, baseline, paint)
        // The stroke is drawn after the fill so the outline stays visible on top of it.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = height * 0.022f
        paint.color = outline
        canvas.drawText(rank, anchorX, baseline, paint)
    }
}
