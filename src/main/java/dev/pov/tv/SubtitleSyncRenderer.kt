package dev.pov.tv

import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ForwardingRenderer
import androidx.media3.exoplayer.Renderer

/**
 * Applies [SubtitleSync.offsetMs] to the wrapped renderer by shifting the position it
 * renders at, without touching the media clock; see [SubtitleSync].
 */
class SubtitleSyncRenderer(renderer: Renderer) : ForwardingRenderer(renderer) {
    @Throws(ExoPlaybackException::class)
    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        // Offset is in ms and positionUs in µs, hence ×1000; a +500 ms offset renders at 500 000
        // µs earlier, so cues show later.
        super.render(positionUs - SubtitleSync.offsetMs * 1000, elapsedRealtimeUs)
    }
}
