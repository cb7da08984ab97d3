/*
 * Builds the user-facing message for a video track that cannot play. It combines the reason, an
 * optional codec and resolution, and a Dolby Vision Profile 5 note, then always ends with a pause
 * notice and a suggestion.
 */
package dev.pov.tv

import androidx.media3.common.Format

data class VideoCompatibilityIssue(
    val reason: VideoCompatibilityReason,
    val codec: String? = null,
    val width: Int = Format.NO_VALUE,
    val height: Int = Format.NO_VALUE,
    val dolbyProfile: Int? = null,
) {
    val message: String
        get() {
            // Joins only the parts that are present: codec "AV1" with 3840 by 2160 gives "AV1 at
            // 3840×2160", while a codec with no size stays without "at".
            val resolution = listOf(
                codec,
                if (width > 0 && height > 0) "${width}×${height}" else null,
            ).filterNotNull().joinToString(" at ")
            // With no codec and no positive size, the sentence shows "(unknown)".
            val description = resolution.ifBlank { "unknown" }
            val base = when (reason) {
                VideoCompatibilityReason.EXCEEDS_CAPABILITIES ->
                    "The video format ($description) exceeds this TV's reported decoder capabilities."
                VideoCompatibilityReason.UNSUPPORTED ->
                    "This TV cannot decode the video format ($description)."
                VideoCompatibilityReason.NO_VIDEO -> "This copy has no video track available for playback."
                VideoCompatibilityReason.NO_SELECTED_VIDEO -> "This copy has no video track selected for playback."
            }
            // Only profile 5 adds this note; a null or any other profile adds nothing.
            val profile5Note = if (dolbyProfile == 5) {
                " Dolby Vision Profile 5 has no HDR10 base picture; this copy requires compatible Dolby Vision decoding."
            } else {
                ""
            }
            return "$base$profile5Note Playback was paused to avoid playing only audio. Choose a compatible copy, such as 1080p H.264 (AVC), or another format supported by this TV."
        }
}
