package dev.pov.tv

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView

/**
 * ImageView whose image swaps are visual changes only and never request
 * layout.
 */
class FixedSizeImageView(context: Context) : ImageView(context) {
    /**
     * True only while the superclass swaps the drawable, which is when requestLayout calls are
     * dropped.
     */
    private var swapping = false
    override fun setImageDrawable(d: Drawable?) {
        swapping = true
        try { super.setImageDrawable(d) } finally { swapping = false }
    }
    override fun requestLayout() {
        // Layout requests from any other source still pass through.
        if (swapping) return
        super.requestLayout()
    }
}
