package dev.pov.tv

import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi

/** Playback error raised for a video that fails compatibility validation. */
@UnstableApi
internal class VideoCompatibilityException(val issue: VideoCompatibilityIssue) : PlaybackException(
    issue.message,
    null,
    if (issue.reason == VideoCompatibilityReason.EXCEEDS_CAPABILITIES) ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
    else ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
)
