/*
 * Skips drawing any child that lies wholly outside the parent scroll view's visible window,
 * widened by overscan pixels on each side. A ScrollView parent culls vertically and a
 * HorizontalScrollView parent culls horizontally; under any other parent every child draws.
 */
package dev.pov.tv

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView

@SuppressLint("ViewConstructor")
class CullingLinearLayout(context: Context, private val overscan: Int) : LinearLayout(context) {

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        val p = parent
        // Children with an animation set bypass culling.
        if (child.animation != null) return super.drawChild(canvas, child, drawingTime)
        if (p is ScrollView) {
            val top = p.scrollY - overscan
            val bottom = p.scrollY + p.height + overscan
            val ct = child.top + child.translationY
            // Translation counts toward position; e.g. scrollY 500, height 1000 and overscan 100
            // give the window 400..1600.
            if (ct + child.height < top || ct > bottom) return false
        } else if (p is HorizontalScrollView) {
            val left = p.scrollX - overscan
            val right = p.scrollX + p.width + overscan
            val cl = child.left + child.translationX
            if (cl + child.width < left || cl > right) return false
        }
        return super.drawChild(canvas, child, drawingTime)
    }
}
