/*
 * Wraps a DefaultAudioSink so that, while the session asks to decode for speed, only raw PCM is
 * accepted and encoded formats are not sent to the sink directly. On configure it records whether
 * the route carries encoded audio, publishes that to the session, and tells the gain processor
 * about passthrough. handleBuffer repeats that notice for every buffer on an encoded route,
 * whether or not the buffer was accepted.
 */
package dev.pov.tv

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import java.nio.ByteBuffer

internal class GainAwareAudioSink(sink: DefaultAudioSink, private val gainProcessor: SoftwarePcmGainAudioProcessor) : ForwardingAudioSink(sink) {
    private var encodedRoute = false

    override fun supportsFormat(format: Format): Boolean =
        (!InAppPlaybackSession.decodeForSpeed || format.sampleMimeType == MimeTypes.AUDIO_RAW) &&
            super.supportsFormat(format)

    /**
     * This matches the rule in supportsFormat, so both queries reject non-PCM formats in the same
     * case.
     */
    override fun getFormatSupport(format: Format): Int =
        if (InAppPlaybackSession.decodeForSpeed && format.sampleMimeType != MimeTypes.AUDIO_RAW) {
            AudioSink.SINK_FORMAT_UNSUPPORTED
        } else {
            super.getFormatSupport(format)
        }

    override fun configure(audioSinkConfig: AudioSink.AudioSinkConfig) {
        super.configure(audioSinkConfig)
        encodedRoute = audioSinkConfig.format.sampleMimeType != MimeTypes.AUDIO_RAW
        InAppPlaybackSession.encodedOutput = encodedRoute
        if (encodedRoute) gainProcessor.onEncodedPassthrough()
    }

    override fun handleBuffer(
        buffer: ByteBuffer,
        presentationTimeUs: Long,
        encodedAccessUnitCount: Int,
    ): Boolean {
        val accepted = super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
        if (encodedRoute) gainProcessor.onEncodedPassthrough()
        return accepted
    }
}
