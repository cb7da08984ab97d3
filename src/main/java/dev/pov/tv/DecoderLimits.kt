package dev.pov.tv

import android.media.MediaCodecInfo
import android.media.MediaCodecList

/**
 * Detects the highest video height the device's decoders support.
 * Queried once via [MediaCodecList] and cached.
 */
object DecoderLimits {

    /** Cached detected max height in pixels (e.g. 2160). */
    @Volatile private var cached: Int? = null

    /** Max supported decode height; defaults to unlimited if detection fails. */
    fun maxHeight(): Int {
        // Racing first callers may each run compute(); the results match, so the duplicate probe
        // costs time only.
        cached?.let { return it }
        val detected = compute()
        cached = detected
        return detected
    }

    /** Label for a height, e.g. "4K" / "1080p". */
    fun label(height: Int): String = when {
        // Checked highest first so 4320 is not labelled 4K.
        height >= 4320 -> "8K"
        height >= 2160 -> "4K"
        else -> "${height}p"
    }

    private fun compute(): Int {
        val caps = try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .codecInfos
                .filter { !it.isEncoder }
                .flatMap { info ->
                    info.supportedTypes
                        .filter { it.startsWith("video/") }
                        .mapNotNull { type ->
                            runCatching { info.getCapabilitiesForType(type).videoCapabilities }.getOrNull()
                        }
                }
        } catch (e: Exception) {
            emptyList()
        }
        // No readable video capabilities (or a failed query) means unknown, so Int.MAX_VALUE
        // leaves playback uncapped.
        if (caps.isEmpty()) return Int.MAX_VALUE // unknown → don't cap
        // Probe 16:9 dimensions from highest to lowest; the first size any
        // decoder supports wins.
        for (h in listOf(4320, 2160, 1440, 1080, 720)) {
            // Integer math: 2160 gives 3840, 720 gives 1280.
            val w = h * 16 / 9
            if (caps.any { it.isSizeSupported(w, h) }) return h
        }
        // Also uncapped when no probed size down to 720p is supported.
        return Int.MAX_VALUE
    }
}
