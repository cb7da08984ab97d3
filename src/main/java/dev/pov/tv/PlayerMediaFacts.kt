/*
 * Holds a plain snapshot of the release name, size and selected video and audio format values for
 * PlayerMediaBadges. Its companion builds the snapshot from Media3 Format objects. It turns absent
 * or non-positive values into the defaults, so the badge code reads them as unknown.
 */
package dev.pov.tv

import androidx.media3.common.C
import androidx.media3.common.Format

/** Facts needed by [PlayerMediaBadges] without retaining Media3 objects. */
data class PlayerMediaFacts(
    val name: String = "",
    val sizeBytes: Long? = null,
    val width: Int = 0,
    val height: Int = 0,
    val videoMime: String? = null,
    val videoCodecs: String? = null,
    val colorTransfer: Int = Format.NO_VALUE,
    val audioMime: String? = null,
    val channels: Int = 0
) {
    /**
     * A null format leaves all its fields at their defaults. Width, height and channel count of
     * zero or below, such as Format.NO_VALUE, become 0. A null colorInfo keeps colorTransfer at
     * Format.NO_VALUE.
     */
    companion object {
        fun from(name: String, sizeBytes: Long?, video: Format?, audio: Format?) = PlayerMediaFacts(
            name = name,
            sizeBytes = sizeBytes,
            width = video?.width?.takeIf { it > 0 } ?: 0,
            height = video?.height?.takeIf { it > 0 } ?: 0,
            videoMime = video?.sampleMimeType,
            videoCodecs = video?.codecs,
            colorTransfer = video?.colorInfo?.colorTransfer ?: Format.NO_VALUE,
            audioMime = audio?.sampleMimeType,
            channels = audio?.channelCount?.takeIf { it > 0 } ?: 0
        )
    }
}
