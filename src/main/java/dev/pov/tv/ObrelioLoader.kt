package dev.pov.tv

import android.os.SystemClock
import android.util.Log

import tv.obrelio.previews.android.Obrelio
import tv.obrelio.previews.core.ObrelioContent

// Obrelio lookup for PlayerActivity: loads the preview track for `content` and, when it has
// previews, hands it to the activity and prefetches its sprite sheets. A failed lookup is
// logged and treated as "no previews"; a failed prefetch is ignored.
internal class ObrelioLoader(
    private val id: String,
    private val activity: PlayerActivity,
    private val apiKey: String,
    private val content: ObrelioContent,
    private val durationMs: Long,
) {
    /**
     * Never throws for a failed lookup or prefetch; only the activity assignment and logging run
     * outside runCatching.
     */
    suspend fun load() {
        val started = SystemClock.elapsedRealtime()
        val track = runCatching { Obrelio.create(apiKey).loadTrack(content, durationMs) }
            .onFailure { Log.w("Obrelio", "Obrelio lookup failed", it) }
            .getOrNull()
            ?.takeIf { !it.isEmpty() }
        Log.i("Obrelio", "Obrelio ${if (track != null) "has" else "has no"} previews for $id (${SystemClock.elapsedRealtime() - started} ms)")
        if (track == null) return

        // Assigned before prefetching so previews are available even if prefetching is slow or
        // fails.
        activity.obrelioTrack = track
        val prefetchStarted = SystemClock.elapsedRealtime()
        runCatching { track.prefetchSheets() }
        Log.i("Obrelio", "Obrelio sprite sheets ready in ${SystemClock.elapsedRealtime() - prefetchStarted} ms")
    }
}
