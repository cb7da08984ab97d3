package dev.pov.tv

import android.content.Context
import androidx.media3.exoplayer.DefaultLoadControl

internal class ReadAheadPreferences(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("pov_playback", Context.MODE_PRIVATE)

    /**
     * Unknown or missing stored names fall back to LONG.
     */
    var mode: ReadAhead
        get() = ReadAhead.entries
            .firstOrNull { it.name == preferences.getString("read_ahead", null) }
            ?: ReadAhead.LONG
        set(value) = preferences.edit().putString("read_ahead", value.name).apply()

    fun loadControl(): DefaultLoadControl {
        val selected = mode
        val builder = DefaultLoadControl.Builder()
            // Retain already buffered media behind the playhead so rewinds need not re-fetch it.
            .setBackBuffer(BACK_BUFFER_MS, true)
        // STANDARD keeps the library's default buffer durations and byte target; only the back
        // buffer changes.
        if (selected == ReadAhead.STANDARD) {
            return builder.build()
        }
        val targetTimeMs = selected.seconds * 1_000
        return builder
            // Start playback after 1 s of media (2 s after a rebuffer) while the forward
            // budget keeps filling.
            .setBufferDurationsMs(targetTimeMs, targetTimeMs, 1_000, 2_000)
            .setTargetBufferBytes(budgetBytes(Runtime.getRuntime().maxMemory(), selected))
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()
    }

    companion object {
        const val BACK_BUFFER_MS = 10_000

        // 20 Mb/s for each second of read-ahead, capped at half the heap, at least 125 MiB.
        internal fun budgetBytes(maxMemory: Long, readAhead: ReadAhead): Int =
            minOf(readAhead.seconds * 2_500_000L, minOf(maxMemory / 2, Int.MAX_VALUE.toLong()))
                .coerceAtLeast(125L * 1024 * 1024)
                .toInt()
    }
}
