/*
 * Shows a single centred row of styled text badges, one child TextView per PlayerBadge, and drops
 * those that do not fit. show() rebuilds the children only when the list changes. onMeasure stores
 * in fitting how many leading badges fit the width. onLayout depends on that count: it centres
 * those badges and collapses the rest to zero size.
 */
package dev.pov.tv

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import kotlin.math.roundToInt

class PlayerBadgeRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {

    /**
     * Last list passed to show(). It is compared by value, so an equal list skips rebuilding the
     * children.
     */
    private var shown: List<PlayerBadge> = emptyList()
    // Number of leading children that fit into the measured width; the rest are laid out empty.
    private var fitting: Int = 0

    init {
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; e.g. at density 2.625, dp(6) is 15.75,
     * which rounds to 16.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    fun show(badges: List<PlayerBadge>) {
        // PlayerBadge is a data class, so a list with the same labels and kinds in the same order
        // counts as equal and leaves the existing views untouched.
        if (badges == shown) return
        shown = badges
        removeAllViews()
        badges.forEach { badge -> addView(badgeView(badge)) }
        // Labels are joined for accessibility, e.g. "4K, HDR"; an empty list sets the description
        // to null.
        contentDescription = badges.joinToString(", ") { it.label }.ifEmpty { null }
    }

    /**
     * Each kind picks a start and an end colour for GradientLabel; only HDR also passes spectrum =
     * true.
     */
    private fun badgeView(badge: PlayerBadge): TextView = GradientLabel(
        context = context,
        start = when (badge.kind) {
            PlayerBadgeKind.QUALITY -> 0xFFFFE9A3.toInt()
            PlayerBadgeKind.SIZE -> 0xFFF2F4F7.toInt()
            PlayerBadgeKind.SOURCE -> 0xFF8FD0FF.toInt()
            PlayerBadgeKind.CODEC -> 0xFFC8F56A.toInt()
            PlayerBadgeKind.DOLBY_VISION -> 0xFFFFFFFF.toInt()
            PlayerBadgeKind.HDR -> 0xFFFF7A45.toInt()
            PlayerBadgeKind.AUDIO -> 0xFF9BF2D8.toInt()
            PlayerBadgeKind.CHANNELS -> 0xFFE3E8EF.toInt()
        },
        end = when (badge.kind) {
            PlayerBadgeKind.DOLBY_VISION -> 0xFFB9A7FF.toInt()
            PlayerBadgeKind.HDR -> 0xFF7CC8FF.toInt()
            PlayerBadgeKind.CODEC -> 0xFF6CC72B.toInt()
            PlayerBadgeKind.SIZE -> 0xFFC9CED6.toInt()
            PlayerBadgeKind.QUALITY -> 0xFFE0A21B.toInt()
            PlayerBadgeKind.SOURCE -> 0xFF2F8CFF.toInt()
            PlayerBadgeKind.AUDIO -> 0xFF2EC4A0.toInt()
            PlayerBadgeKind.CHANNELS -> 0xFFAEB6C2.toInt()
        },
        spectrum = badge.kind == PlayerBadgeKind.HDR,
    ).apply {
        text = badge.label
        tag = "player-badge:${badge.label}"
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
        typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC)
        letterSpacing = 0.04f
        setSingleLine(true)
        includeFontPadding = false
        gravity = Gravity.CENTER
        setPadding(dp(8), dp(4), dp(8), dp(4))
        // Every badge shares a translucent dark fill with rounded corners; only the 1dp stroke
        // colour varies by kind.
        background = GradientDrawable().apply {
            setColor(0x8C0B0E14.toInt())
            cornerRadius = dp(6).toFloat()
            setStroke(dp(1), when (badge.kind) {
                PlayerBadgeKind.QUALITY -> 0x99E0A21B.toInt()
                PlayerBadgeKind.SIZE -> 0x66C9CED6
                PlayerBadgeKind.SOURCE -> 0x992F8CFF.toInt()
                PlayerBadgeKind.CODEC -> 0x996CC72B.toInt()
                PlayerBadgeKind.DOLBY_VISION -> 0x99B9A7FF.toInt()
                PlayerBadgeKind.HDR -> 0x99FFB347.toInt()
                PlayerBadgeKind.AUDIO -> 0x992EC4A0.toInt()
                PlayerBadgeKind.CHANNELS -> 0x66AEB6C2
            })
        }
        isFocusable = false
        isClickable = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val gap = dp(6)
        var used = 0
        var tallest = 0
        fitting = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Badges are measured unconstrained; only those that fit in the row width are counted.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // The gap is added only before the second and later badges. E.g. width 200, gap 6,
            // badge widths 80, 80, 60: the running width is 80, then 166, then 232 > 200, so
            // fitting is 2.
            val nextUsed = used + (if (fitting > 0) gap else 0) + child.measuredWidth
            // Measuring stops at the first badge that overflows, so a narrower badge after it is
            // never tried.
            if (nextUsed > width) break
            used = nextUsed
            fitting++
            if (child.measuredHeight > tallest) tallest = child.measuredHeight
        }
        // The row takes the full offered width; its height is the tallest fitting badge, resolved
        // against the height spec, or 0 when none fit.
        setMeasuredDimension(width, resolveSize(tallest, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val gap = dp(6)
        var used = 0
        for (i in 0 until fitting) used += getChildAt(i).measuredWidth
        // Fitting badges are centred horizontally as one group.
        var x = (r - l - (used + gap * (fitting - 1).coerceAtLeast(0))) / 2
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Overflowing badges get empty bounds, so they stay attached but take no space.
            if (i >= fitting) { child.layout(0, 0, 0, 0); continue }
            val y = (b - t - child.measuredHeight) / 2
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + gap
        }
    }

}
