package dev.pov.tv

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.widget.TextView

/**
 * Section label: solid text shaded with a gradient. `spectrum` flows across
 * the row; everything else runs top-to-bottom from `start` to `end`. The
 * shader resolves on size change, so the gradient spans the measured size.
 */
internal class GradientLabel(
    context: Context, private val start: Int, private val end: Int, private val spectrum: Boolean,
) : TextView(context) {
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Rebuilt on every size change because the gradient ends are in pixels; before the first
        // layout no shader is set.
        paint.shader = if (spectrum) LinearGradient(
            0f, 0f, w.toFloat(), 0f,
            intArrayOf(0xFFFF5A5A.toInt(), 0xFFFFB347.toInt(), 0xFFFFE066.toInt(),
                0xFF7CE38B.toInt(), 0xFF6CB8FF.toInt()),
            null, Shader.TileMode.CLAMP,
        ) else LinearGradient(
            0f, 0f, 0f, h.toFloat(), start, end, Shader.TileMode.CLAMP,
        )
    }
}
