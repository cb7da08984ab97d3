/*
 * HorizontalScrollView whose focus-driven scrolling depends on autoReveal, checked on every call.
 * When it returns false, requestChildFocus runs with the focused view's revealOnFocusHint cleared
 * and then restored in finally, and requestChildRectangleOnScreen returns false without scrolling,
 * leaving positioning to explicit scroll calls.
 */
package dev.pov.tv

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.HorizontalScrollView

/** Suppresses automatic scrolling to focused children unless [autoReveal] allows it. */
internal class TvHorizontalScrollView(
    context: Context,
    private val autoReveal: () -> Boolean,
) : HorizontalScrollView(context) {
    override fun requestChildFocus(child: View?, focused: View?) {
        if (focused == null || autoReveal()) { super.requestChildFocus(child, focused); return }
        val original = focused.revealOnFocusHint
        focused.revealOnFocusHint = false
        try { super.requestChildFocus(child, focused) } finally {
            focused.revealOnFocusHint = original
        }
    }

    override fun requestChildRectangleOnScreen(child: View, rectangle: Rect, immediate: Boolean): Boolean =
        if (autoReveal()) super.requestChildRectangleOnScreen(child, rectangle, immediate) else false
}
