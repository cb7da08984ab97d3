package dev.pov.tv

import android.content.Context
import android.util.AttributeSet
import androidx.media3.ui.DefaultTimeBar

/**
 * Time bar that can show a scrub preview position without losing the player's real position.
 */
internal class PreviewTimeBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : DefaultTimeBar(context, attrs) {
    /** When non-null, the bar shows this position; the player's position is kept for when it is cleared. */
    var previewPosition: Long? = null
        set(value) {
            field = value
            // Clearing the preview puts the bar back at the last position the player reported.
            super.setPosition(value ?: actualPosition)
        }
    private var actualPosition: Long = 0L
    override fun setPosition(position: Long) {
        actualPosition = position
        // Player updates arrive during a preview too; they are recorded but not shown until the
        // preview is cleared.
        super.setPosition(previewPosition ?: position)
    }
}
