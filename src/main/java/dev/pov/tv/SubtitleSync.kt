package dev.pov.tv

import java.util.Locale
import kotlin.ranges.coerceIn

/**
 * Process-wide subtitle timing offset.
 *
 * [SubtitleSyncRenderer] wraps the player's text renderer and subtracts the current
 * offset from the position it renders at, so cues shift by that amount without touching
 * the media clock. Positive = subtitles appear *later*, negative = *earlier*.
 */
object SubtitleSync {
    /** Largest offset allowed in either direction. */
    const val LIMIT_MS = 30_000L

    /**
     * Written on the UI thread and read from the playback thread in SubtitleSyncRenderer, so
     * changes must be visible across threads.
     */
    @Volatile
    var offsetMs: Long = 0L
        private set

    fun reset() {
        offsetMs = 0L
    }

    fun adjust(stepMs: Long) {
        // Clamped so repeated steps stop at ±30 s; e.g. 29 950 + 100 becomes 30 000.
        offsetMs = (offsetMs + stepMs).coerceIn(-LIMIT_MS, LIMIT_MS)
    }

    fun label(value: Long = offsetMs): String =
        if (value == 0L) "0.0 s"
        else {
            // Uses a minus sign rather than a hyphen; e.g. -1500 becomes "−1.5 s".
            val sign = if (value > 0) "+" else "\u2212"
            sign + String.format(Locale.US, "%.1f s", kotlin.math.abs(value) / 1000.0)
        }
}
