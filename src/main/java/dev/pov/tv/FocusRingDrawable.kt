/*
 * Draws a rounded-rectangle focus outline in the given color. When focused, three strokes are
 * drawn from widest to narrowest, with rising alpha, to form a soft glow around a crisp ring. When
 * unfocused, a single faint thin ring is drawn. Every stroke width is multiplied by scale.
 */
package dev.pov.tv

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * TV focus affordance: outer bloom plus crisp inset ring, drawn in Canvas.
 */
class FocusRingDrawable(
    private val color: Int,
    private val radius: Float,
    private val focused: Boolean,
    private val scale: Float,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val bounds = RectF(bounds)
        paint.style = Paint.Style.STROKE
        if (focused) {
            // Two soft outer passes, then a crisp inner stroke at full alpha.
            intArrayOf(9, 6, 3).forEach { width ->
                paint.color = color
                // Assigning color also resets the paint's alpha, so each pass sets its own alpha
                // afterward: 22, then 65, then opaque.
                paint.alpha = when (width) {
                    9 -> 22
                    6 -> 65
                    else -> 255
                }
                paint.strokeWidth = width * scale
                // Insetting by half the stroke width keeps the whole stroke inside the bounds. At
                // scale 2, the widest pass is 18 px wide and inset by 9 px.
                val inset = paint.strokeWidth / 2
                val outer = RectF(bounds)
                outer.inset(inset, inset)
                canvas.drawRoundRect(outer, radius, radius, paint)
            }
        } else {
            // Uses the color's RGB at alpha 65, with a stroke one scale unit wide.
            paint.color = Color.argb(65, Color.red(color), Color.green(color), Color.blue(color))
            paint.strokeWidth = scale
            bounds.inset(paint.strokeWidth / 2f, paint.strokeWidth / 2f)
            canvas.drawRoundRect(bounds, radius, radius, paint)
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
