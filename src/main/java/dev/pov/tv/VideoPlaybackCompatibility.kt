/*
 * Decides from the player's tracks whether video cannot play, and returns an issue or null. Each
 * video track becomes a candidate holding its format, support level and selection flag. The check
 * looks first at the selected track that is being rendered, then at the other selected tracks,
 * then at unselected ones, and toIssue turns a failing candidate into the report.
 */
package dev.pov.tv

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.Tracks

object VideoPlaybackCompatibility {
    fun issue(
        tracks: Tracks,
        playbackState: Int,
        actualVideoFormat: Format? = null,
    ): VideoCompatibilityIssue? {
        // An idle or ended player never produces an issue.
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) return null

        val videoCandidates = tracks.groups
            .filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { group ->
                (0 until group.length).map { index ->
                    Candidate(
                        format = group.getTrackFormat(index),
                        support = group.getTrackSupport(index),
                        selected = group.isTrackSelected(index),
                    )
                }
            }

        // Missing video tracks count as NO_VIDEO only in READY; every other state returns null.
        if (videoCandidates.isEmpty()) {
            return if (playbackState == Player.STATE_READY) {
                VideoCompatibilityIssue(VideoCompatibilityReason.NO_VIDEO)
            } else {
                null
            }
        }

        val selected = videoCandidates.filter { it.selected }
        // Finds the selected track by Format equality; a null or unmatched actualVideoFormat falls
        // through to the checks below.
        val active = selected.firstOrNull { it.format == actualVideoFormat }
        if (active != null) {
            return if (active.support == C.FORMAT_HANDLED) null else active.toIssue()
        }

        // Two selected tracks with one handled give null; if neither is handled, the first
        // selected track is reported.
        if (selected.any { it.support == C.FORMAT_HANDLED }) return null
        if (selected.isNotEmpty()) return selected.first().toIssue()

        // When no track is selected but a handled one exists, only a READY player reports
        // NO_SELECTED_VIDEO.
        if (videoCandidates.any { it.support == C.FORMAT_HANDLED }) {
            return if (playbackState == Player.STATE_READY) {
                VideoCompatibilityIssue(VideoCompatibilityReason.NO_SELECTED_VIDEO)
            } else {
                null
            }
        }

        // Nothing is handled, so a track that exceeds capabilities is reported ahead of the first
        // candidate.
        return (videoCandidates.firstOrNull { it.support == C.FORMAT_EXCEEDS_CAPABILITIES }
            ?: videoCandidates.first()).toIssue()
    }

    private fun Candidate.toIssue(): VideoCompatibilityIssue {
        return VideoCompatibilityIssue(
            reason = if (support == C.FORMAT_EXCEEDS_CAPABILITIES) {
                VideoCompatibilityReason.EXCEEDS_CAPABILITIES
            } else {
                VideoCompatibilityReason.UNSUPPORTED
            },
            codec = codecLabel(format.sampleMimeType),
            width = format.width,
            height = format.height,
            dolbyProfile = DolbyVisionCompatibility.profile(format),
        )
    }

    /**
     * An unknown or null MIME type gets the generic label "video format".
     */
    private fun codecLabel(mime: String?): String = when (mime) {
        MimeTypes.VIDEO_H264 -> "H.264 (AVC)"
        MimeTypes.VIDEO_H265 -> "HEVC (H.265)"
        MimeTypes.VIDEO_DOLBY_VISION -> "Dolby Vision"
        MimeTypes.VIDEO_AV1 -> "AV1"
        MimeTypes.VIDEO_VP9 -> "VP9"
        MimeTypes.VIDEO_VP8 -> "VP8"
        MimeTypes.VIDEO_MP4V -> "MPEG-4"
        MimeTypes.VIDEO_MPEG2 -> "MPEG-2"
        else -> "video format"
    }

    private data class Candidate(
        val format: Format,
        val support: Int,
        val selected: Boolean,
    )
}
