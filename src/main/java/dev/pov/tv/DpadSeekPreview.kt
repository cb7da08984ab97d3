/*
 * Tracks a seek preview driven by directional keys. begin records the starting point and the media
 * length, each step moves only the preview position, and finish returns that position or null.
 * Steps grow larger the farther the preview has moved in one direction, and the preview never
 * leaves the range 0 to length. step requires begin to have succeeded first.
 */
package dev.pov.tv

/** Seek preview: only the indicator moves while the key is held; the
 *  position is committed once, on finish. */
class DpadSeekPreview {
    var active = false
        private set
    var position = 0L
        private set
    private var duration = 0L
    private var origin = 0L
    private var direction = 0
    private var distanceInDirection = 0L

    /**
     * Integer division truncates toward zero, so an offset of -1_500 ms reads as -1.
     */
    val offsetSeconds: Long get() = (position - origin) / 1_000

    fun begin(current: Long, length: Long): Boolean {
        if (length <= 0L) return false
        duration = length
        origin = current.coerceIn(0L, length)
        position = origin
        active = true
        direction = 0
        distanceInDirection = 0L
        return true
    }

    /** Move by an acceleration curve and return the new preview position. */
    fun step(direction: Int): Long {
        // Throws IllegalArgumentException when the preview is inactive or the direction is not -1
        // or 1.
        require(active && direction in listOf(-1, 1))
        // Reversing direction resets the acceleration, so the first step back is 1 second again.
        if (this.direction != direction) {
            this.direction = direction
            distanceInDirection = 0L
        }
        // For example, ten 1-second steps build 10_000 ms of distance, so the eleventh step moves
        // 5 seconds.
        val increment = when {
            distanceInDirection >= 900_000L -> 30_000L
            distanceInDirection >= 300_000L -> 20_000L
            distanceInDirection >= 60_000L -> 10_000L
            distanceInDirection >= 10_000L -> 5_000L
            else -> 1_000L
        }
        val previous = position
        // Clamped at the ends: at 58_000 of 60_000, a 5_000 step moves only 2_000.
        position = if (direction > 0) previous + minOf(increment, duration - previous)
        else previous - minOf(increment, previous)
        // Only the distance actually moved counts, capped at 15 minutes, the highest threshold.
        distanceInDirection = (distanceInDirection + kotlin.math.abs(position - previous))
            .coerceAtMost(15 * 60 * 1_000L)
        return position
    }

    /** Return the committed position once. Cancelled previews return null. */
    fun finish(cancelled: Boolean = false): Long? {
        val result = if (active && !cancelled) position else null
        active = false
        return result
    }

    companion object {
        fun offset(milliseconds: Long): String {
            val sign = if (milliseconds < 0) "-" else "+"
            // For example, 5_000 ms formats as "00:05", which becomes "+0:05".
            return sign + time(kotlin.math.abs(milliseconds)).removePrefix("0")
        }
        fun time(position: Long): String {
            val seconds = (position.coerceAtLeast(0L)) / 1_000
            return if (seconds >= 3_600) String.format(java.util.Locale.ROOT, "%d:%02d:%02d", seconds / 3_600, seconds / 60 % 60, seconds % 60)
            else String.format(java.util.Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
        }
    }
}
