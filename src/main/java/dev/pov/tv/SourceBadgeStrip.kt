/*
 * A view group that draws coloured text badges in rows, wrapping to a new row when the next badge
 * would not fit. The init block builds one TextView per badge, picking colours by tone and scaling
 * sizes with px. onMeasure and onLayout walk the children in the same order with the same wrap
 * rule, so the height found in measuring matches what layout fills. Badges are spaced by gap both
 * across a row and between rows.
 */
package dev.pov.tv

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import kotlin.math.max
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
internal class SourceBadgeStrip(context: Context, badges: List<SourceBadge>) : ViewGroup(context) {
    private val gap = px(6)

    init {
        // Focus and accessibility are kept off the strip and its badges, so the strip is
        // display-only.
        isFocusable = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS

        badges.forEach { badge ->
            val (textColor, fillColor, strokeColor) = when (badge.tone) {
                SourceBadgeTone.UHD -> Triple("#FFE34D", "#302800", "#CFB92E")
                SourceBadgeTone.FULL_HD -> Triple("#FF8891", "#33171A", "#D95D67")
                SourceBadgeTone.HD -> Triple("#D7ACFF", "#2C203A", "#9564C4")
                SourceBadgeTone.OTHER -> Triple("#BDE6FF", "#183344", "#608CA6")
                SourceBadgeTone.NEUTRAL -> Triple("#FFFFFF", "#273442", "#66788A")
            }
            val view = TextView(context).apply {
                text = badge.label
                // Quality badges use 16 rather than 13 design units for their text.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, px(if (badge.quality) 16 else 13).toFloat())
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                setTextColor(Color.parseColor(textColor))
                gravity = Gravity.CENTER
                includeFontPadding = false
                isSingleLine = true
                ellipsize = TextUtils.TruncateAt.END
                setPadding(px(8), px(4), px(8), px(4))
                minHeight = px(28)
                isFocusable = false
                isClickable = false
                tag = "source-badge:${badge.label}"
                background = GradientDrawable().apply {
                    setColor(Color.parseColor(fillColor))
                    setStroke(px(1), Color.parseColor(strokeColor))
                    cornerRadius = px(6).toFloat()
                }
            }
            addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    // Scales a size given for the design canvas to the current screen width.
    private fun px(value: Int): Int {
        // If the screen is twice the canvas width, px(6) gives 12. The floor of 1 keeps small
        // sizes such as strokes visible.
        return (value * resources.displayMetrics.widthPixels / DeviceLayout.canvasWidth.toFloat()).roundToInt().coerceAtLeast(1)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = when (MeasureSpec.getMode(widthMeasureSpec)) {
            // An unbounded width becomes a large value shifted down, so adding badge widths to it
            // cannot overflow an Int.
            MeasureSpec.UNSPECIFIED -> Int.MAX_VALUE shr 2
            else -> MeasureSpec.getSize(widthMeasureSpec)
        }
        var rowWidth = 0
        var rowHeight = 0
        var contentHeight = 0
        var contentWidth = 0

        // Wraps badges onto new rows when the next one would exceed the available width.
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            child.measure(
                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            )
            // The rowWidth > 0 check places the first badge of a row even when it is wider than
            // the space. With a width of 100, gap 6 and badges of 40, 40 and 30, the third wraps
            // because 92 + 30 > 100.
            if (rowWidth > 0 && rowWidth + child.measuredWidth > availableWidth) {
                contentHeight += rowHeight + gap
                rowWidth = 0
                rowHeight = 0
            }
            // The width is taken before the trailing gap is added, so the row of two 40s above
            // measures 86, not 92.
            contentWidth = max(contentWidth, rowWidth + child.measuredWidth)
            rowWidth += child.measuredWidth + gap
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(contentWidth, widthMeasureSpec),
            resolveSize(contentHeight + rowHeight, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var x = 0
        var y = 0
        var rowHeight = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            // Same wrap rule as onMeasure, checked against the width actually assigned.
            if (x > 0 && x + child.measuredWidth > width) {
                x = 0
                y += rowHeight + gap
                rowHeight = 0
            }
            // Positions are relative to this view's own top-left corner.
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + gap
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }
}
