/*
 * Builds a dimmed Dialog docked to the bottom of the screen that shows PlayerSheetChoice rows as
 * buttons, either in one scrolling list or side by side in titled columns. The single-list
 * overload wraps its choices in one untitled PlayerSheetColumn and hands off to the column
 * overload, which builds all the views. Each column becomes a ScrollView of Buttons, and
 * styleChoiceButton restyles a button on every focus change. Buttons are collected per column so
 * that, once the dialog shows, focus lands on the checked row of the requested column. Clicking a
 * selectable row dismisses the dialog and then runs its action, while Done only dismisses.
 */
package dev.pov.tv

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Bottom-docked sheet: gradient card, rounded top corners, a white-filled focus
 * target with inverse text, and scrim dim.
 */
object PlayerOptionSheet {

    /**
     * With just one column, usesColumns is false below, so the rows go straight into the card with
     * no column heading and with tags that omit a column index.
     */
    fun create(
        context: Context,
        title: String,
        detail: String,
        choices: List<PlayerSheetChoice>,
        accent: Int,
    ): Dialog = create(
        context = context,
        title = title,
        detail = detail,
        columns = listOf(PlayerSheetColumn("", "", choices)),
        accent = accent,
        focusColumn = 0,
    )

    /**
     * Returns the dialog without showing it. The show listener clamps focusColumn, but columns
     * must not be empty: columns.lastIndex would be -1, and coerceIn(0, -1) throws.
     */
    fun create(
        context: Context,
        title: String,
        detail: String,
        columns: List<PlayerSheetColumn>,
        accent: Int,
        focusColumn: Int,
    ): Dialog {
        val dialog = Dialog(context)
        // Window features must be requested before setContentView, which runs further down.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val sidePadding = dp(context, 32)
        val card = LinearLayout(context).apply {
            tag = "pov_player_sheet"
            orientation = LinearLayout.VERTICAL
            setPadding(sidePadding, dp(context, 22), sidePadding, dp(context, 24))
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF2A2A30.toInt(), 0xFF17171A.toInt()),
            ).apply {
                // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the top corners are rounded.
                cornerRadii = floatArrayOf(
                    dp(context, 20).toFloat(), dp(context, 20).toFloat(),
                    dp(context, 20).toFloat(), dp(context, 20).toFloat(),
                    0f, 0f, 0f, 0f,
                )
                setStroke(dp(context, 1), 0x2EFFFFFF)
            }
        }

        // Title row + "Done".
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(
            TextView(context).apply {
                text = title
                textSize = 23f
                setTextColor(0xFFFFFFFF.toInt())
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        val done = Button(context).apply {
            text = "Done"
            textSize = 13f
            isAllCaps = false
            minWidth = dp(context, 90)
            setTextColor(0xFFFFFFFF.toInt())
            background = GradientDrawable().apply {
                setColor(0x24FFFFFF)
                cornerRadius = dp(context, 10).toFloat()
            }
            // A new drawable is built on each focus change. When focused, the button is solid
            // white with black text, matching the focused choice rows.
            setOnFocusChangeListener { _, hasFocus ->
                background = GradientDrawable().apply {
                    setColor(if (hasFocus) 0xFFFFFFFF.toInt() else 0x24FFFFFF)
                    cornerRadius = dp(context, 10).toFloat()
                }
                setTextColor(if (hasFocus) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
            // Dismisses without running any choice action.
            setOnClickListener { dialog.dismiss() }
        }
        header.addView(done, LinearLayout.LayoutParams(dp(context, 96), dp(context, 44)))
        card.addView(header)
        // Blank or whitespace-only detail adds no view at all, so its padding does not leave a
        // gap.
        if (detail.isNotBlank()) {
            card.addView(
                TextView(context).apply {
                    text = detail
                    textSize = 13f
                    setTextColor(0xFFC4C4C8.toInt())
                    setPadding(0, dp(context, 3), dp(context, 12), dp(context, 14))
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }

        // Only two or more columns get a horizontal row of titled sections. A single column,
        // including the single-list overload, is laid out directly in the card.
        val usesColumns = columns.size > 1
        val columnContainer: LinearLayout = if (usesColumns) {
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                card.addView(
                    this,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ),
                )
            }
        } else {
            // In single-column mode the loop adds the scroll straight to card and never reads this
            // value.
            card
        }

        // Each list is capped at a share of the screen height.
        val maxSheetHeight = (context.resources.displayMetrics.heightPixels * if (usesColumns) 0.50 else 0.44)
            .toInt()

        // Kept in column order so the show listener can index it with the clamped focusColumn.
        val allFocusTargets = ArrayList<List<Button>>(columns.size)
        columns.forEachIndexed { columnIndex, column ->
            val rows = column.choices
            val list = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
            val focusTargets = ArrayList<Button>(rows.size)
            rows.forEachIndexed { index, choice ->
                val button = Button(context).apply {
                    // Column mode adds the column index to the tag. For example, the third row of
                    // the second column is pov_sheet_choice_1_2, while in a single list it is
                    // pov_sheet_choice_2.
                    tag = if (usesColumns) "pov_sheet_choice_${columnIndex}_$index" else "pov_sheet_choice_$index"
                    // Unchecked rows get blank padding in place of the tick and its spacing.
                    text = (if (choice.checked) "✓   " else "     ") + choice.label
                    contentDescription = choice.label + if (choice.checked) ", selected" else ""
                    textSize = 14f
                    isAllCaps = false
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    // Wrap long labels instead of truncating them.
                    maxLines = 2
                    minHeight = dp(context, 47)
                    setPadding(dp(context, 14), dp(context, 7), dp(context, 14), dp(context, 7))
                    isFocusable = true
                    isFocusableInTouchMode = DeviceLayout.tv
                    // Styled once up front because the focus listener only fires on later focus
                    // changes.
                    styleChoiceButton(this, choice, context, focused = false)
                    setOnFocusChangeListener { _, focus -> styleChoiceButton(this, choice, context, focus) }
                    setOnClickListener {
                        // Unselectable rows can still take focus, but clicks on them do nothing.
                        // For selectable rows the sheet is dismissed before the action runs.
                        if (choice.selectable) {
                            dialog.dismiss()
                            choice.action()
                        }
                    }
                }
                list.addView(
                    button,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(context, 49),
                    ).apply { bottomMargin = dp(context, 6) },
                )
                focusTargets += button
            }
            val scroll = ScrollView(context).apply {
                isFillViewport = false
                addView(list)
            }
            // Allows 55dp per row, which is the 49dp button plus its 6dp margin, capped at 44% of
            // screen height for a single list or 50% for columns, with a floor of 50dp. For
            // example, at density 2, four rows give 440px on a 1080px-tall screen, whose cap is
            // 475px. An empty column still gets 100px.
            val listHeight = minOf(dp(context, 55) * rows.size, maxSheetHeight)
                .coerceAtLeast(dp(context, 50))
            if (!usesColumns) {
                card.addView(scroll, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    listHeight,
                ))
            } else {
                val section = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
                section.addView(
                    TextView(context).apply {
                        text = column.title
                        textSize = 16f
                        setTextColor(0xFFFFFFFF.toInt())
                        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ),
                )
                if (column.detail.isNotBlank()) {
                    section.addView(
                        TextView(context).apply {
                            text = column.detail
                            textSize = 12f
                            setTextColor(0xFFC4C4C8.toInt())
                            setPadding(0, dp(context, 2), 0, 0)
                        },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ),
                    )
                }
                section.addView(
                    scroll,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        listHeight,
                    ).apply { topMargin = dp(context, 10) },
                )
                // Zero width with weight 1 splits the row evenly between columns. Every column
                // after the first gets a 24dp gutter on its left.
                val params = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                )
                if (columnIndex > 0) params.leftMargin = dp(context, 24)
                columnContainer.addView(section, params)
            }
            allFocusTargets += focusTargets
        }

        dialog.setContentView(card)
        dialog.window?.apply {
            // A transparent window background lets the card's rounded corners and the scrim show
            // in place of the default dialog frame.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply {
                dimAmount = 0.35f
                gravity = Gravity.BOTTOM
            }
        }
        // Runs once the dialog window exists. Copies the host activity's systemUiVisibility flags
        // onto the dialog's decor view, and does nothing when the context is not an Activity.
        dialog.setOnShowListener {
            (context as? Activity)?.window?.decorView?.systemUiVisibility?.let {
                dialog.window?.decorView?.systemUiVisibility = it
            }
            // Sets full width at the bottom again here, after showing, alongside the gravity set
            // earlier through the window attributes.
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            dialog.window?.setGravity(Gravity.BOTTOM)
            // Focus goes to the first checked row of the chosen column, or else its first row. For
            // example, focusColumn 5 with two columns clamps to 1. getOrNull skips focusing when
            // that column has no rows.
            val initialColumn = focusColumn.coerceIn(0, columns.lastIndex)
            val checked = columns[initialColumn].choices.indexOfFirst { it.checked }
            val initial = if (checked >= 0) checked else 0
            // Posting delays requestFocus until the button's queued work runs, after the show
            // listener returns.
            allFocusTargets.getOrNull(initialColumn)?.getOrNull(initial)?.let { target ->
                target.post { target.requestFocus() }
            }
        }
        return dialog
    }

    /**
     * The cast truncates toward zero, so 1dp at density 0.75 gives 0px and 32dp at density 1.5
     * gives 48px.
     */
    private fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    /**
     * Focus takes precedence, so a focused row is always black on white whether or not it is
     * checked or selectable. Unselectable rows turn grey only while unfocused.
     */
    private fun styleChoiceButton(button: Button, choice: PlayerSheetChoice, context: Context, focused: Boolean) {
        button.setTextColor(
            when {
                focused -> 0xFF000000.toInt()
                choice.selectable -> 0xFFFFFFFF.toInt()
                else -> 0xFF8E8E93.toInt()
            },
        )
        button.background = GradientDrawable().apply {
            // Use low-opacity white for the ordinary/checked states.
            setColor(
                when {
                    focused -> 0xFFFFFFFF.toInt()
                    choice.checked -> 0x33FFFFFF
                    else -> 0x14FFFFFF
                },
            )
            cornerRadius = dp(context, 10).toFloat()
            // Checked rows are outlined only while unfocused.
            if (!focused && choice.checked) setStroke(dp(context, 1), 0x80FFFFFF.toInt())
        }
    }
}
