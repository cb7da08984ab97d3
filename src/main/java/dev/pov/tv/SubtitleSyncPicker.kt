/*
 * Builds a slim top-aligned dialog around one focusable value chip, with touch-only minus and plus
 * buttons beside it and a hint line below. Key presses on the chip, button clicks and the neutral
 * reset all change the shared SubtitleSync offset and then call the local update(), so the chip's
 * text and spoken description always show the current value. Button handling, window placement and
 * initial focus are set in the show listener, because the dialog's buttons can only be fetched
 * once it is shown.
 */
package dev.pov.tv

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Dialog for adjusting [SubtitleSync] in 100 ms steps, either with the D-pad left/right
 * keys on the value chip or with the −/+ buttons.
 */
object SubtitleSyncPicker {
    private const val STEP_MS = 100L

    /**
     * Truncates density times dp, so 12 dp gives 24 px at density 2.0 and 18 px at density 1.5.
     */
    private fun android.content.Context.dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    /**
     * The selected chip is opaque white and the unselected one is translucent white, so focus is
     * visible on a TV.
     */
    private fun chip(context: android.content.Context, selected: Boolean): GradientDrawable =
        GradientDrawable().apply {
            setColor(if (selected) 0xFFFFFFFF.toInt() else 0x24FFFFFF)
            cornerRadius = context.dp(12).toFloat()
        }

    fun show(context: android.content.Context, dismissed: () -> Unit = {}): AlertDialog {
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(24), context.dp(6), context.dp(24), context.dp(4))
        }
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        val valueView = TextView(context).apply {
            textSize = 26f
            gravity = Gravity.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            isFocusable = true
            isFocusableInTouchMode = DeviceLayout.tv
            background = chip(context, false)
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(context.dp(18), context.dp(8), context.dp(18), context.dp(8))
        }
        // On focus, the chip switches to a white background with black text, and it reverts when
        // focus leaves.
        valueView.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            valueView.background = chip(context, hasFocus)
            valueView.setTextColor(if (hasFocus) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        }

        // Writes the same label to the visible text and the accessibility description, so both
        // stay in step after every change.
        fun update() {
            val label = SubtitleSync.label()
            valueView.text = label
            valueView.contentDescription =
                "Subtitle sync $label. Left for earlier, right for later."
        }

        // Left/right on the (only focusable) value chip do the stepping.
        valueView.setOnKeyListener { _, keyCode, event ->
            val direction = when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> -1
                KeyEvent.KEYCODE_DPAD_RIGHT -> 1
                else -> 0
            }
            // Other keys return false, so Back, Up/Down and Center still reach the dialog.
            if (direction == 0) return@setOnKeyListener false
            // Only ACTION_DOWN steps the offset; key auto-repeat sends more downs, so holding a
            // key keeps stepping. SubtitleSync.adjust clamps at ±30 s, so a press at +30.0 s
            // leaves the value at +30.0 s.
            if (event.action == KeyEvent.ACTION_DOWN) {
                SubtitleSync.adjust(direction * STEP_MS)
                update()
            }
            // Consuming the matching ACTION_UP as well keeps left/right from moving focus off the
            // chip.
            true
        }

        fun step(label: String, stepMs: Long): TextView = TextView(context).apply {
            text = label
            textSize = 28f
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            background = GradientDrawable().apply {
                setColor(0x14FFFFFF)
                cornerRadius = context.dp(12).toFloat()
            }
            // Not focusable — focus only ever sits on the value chip; the buttons are
            // for touch/pointer input.
            isFocusable = false
            isClickable = true
            setOnClickListener {
                SubtitleSync.adjust(stepMs)
                update()
            }
        }

        row.addView(
            step("−", -STEP_MS),
            LinearLayout.LayoutParams(context.dp(64), context.dp(56)),
        )
        row.addView(
            valueView,
            LinearLayout.LayoutParams(context.dp(170), context.dp(56)).apply {
                marginStart = context.dp(12)
                marginEnd = context.dp(12)
            },
        )
        row.addView(
            step("+", STEP_MS),
            LinearLayout.LayoutParams(context.dp(64), context.dp(56)),
        )
        container.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val hint = TextView(context).apply {
            text = "◀  Left: subtitles earlier  ·  Right: subtitles later  ▶"
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(0xFFB6C6D8.toInt())
            setPadding(0, context.dp(10), 0, 0)
        }
        container.addView(hint, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Fills the chip before the dialog is shown, so it never appears empty.
        update()

        // A slim top-aligned panel keeps most of the picture visible.
        val dialog = AlertDialog.Builder(context)
            .setTitle("Subtitle sync")
            .setView(container)
            .setPositiveButton("Done", null)
            .setNeutralButton("Reset to 0", null)
            .create()
        // Runs the caller's callback on every dismissal, whether through Done, Back or a tap
        // outside.
        dialog.setOnDismissListener { dismissed() }
        dialog.setOnShowListener {
            // Replacing the neutral button's click listener after show keeps the dialog open on
            // reset. The default handler would dismiss it.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                SubtitleSync.reset()
                update()
                valueView.requestFocus()
            }
            dialog.window?.let { window ->
                window.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                // Width is the screen width minus 32 dp, capped at 560 dp. For example, at 1920 px
                // and density 2.0 that is min(1856, 1120) = 1120 px.
                window.setLayout(
                    minOf(context.resources.displayMetrics.widthPixels - context.dp(32), context.dp(560)),
                    WindowManager.LayoutParams.WRAP_CONTENT,
                )
                val params = window.attributes
                params.y = context.dp(16)
                // Keep the video visible instead of washing out the whole screen.
                params.dimAmount = 0.1f
                window.attributes = params
            }
            // Focus starts on the chip, so D-pad left/right reach its key listener at once.
            valueView.requestFocus()
        }
        dialog.show()
        return dialog
    }
}
