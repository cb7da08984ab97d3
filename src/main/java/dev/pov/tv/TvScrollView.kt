/*
 * Vertical counterpart of TvHorizontalScrollView with the same gating: while autoReveal returns
 * false, focus changes run with revealOnFocusHint temporarily disabled and rectangle requests are
 * refused, so the view only scrolls through explicit calls such as TvFocusController's scrollTo
 * and scrollBy.
 */
package dev.pov.tv

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.ScrollView

/**
 * Suppresses automatic scrolling to focused children unless [autoReveal]
 * allows it.
 */
internal class TvScrollView(
    context: Context,
    private val autoReveal: () -> Boolean,
) : ScrollView(context) {
    override fun requestChildFocus(child: View?, focused: View?) {
        if (focused == null || autoReveal()) {
            super.requestChildFocus(child, focused)
            return
        }
        val original = focused.revealOnFocusHint
        focused.revealOnFocusHint = false
        try {
            super.requestChildFocus(child, focused)
        } finally {
            focused.revealOnFocusHint = original
        }
    }

    override fun requestChildRectangleOnScreen(child: View, rectangle: Rect, immediate: Boolean): Boolean =
        if (autoReveal()) super.requestChildRectangleOnScreen(child, rectangle, immediate) else false
}
