/*
 * Wraps the media3 video renderer so that Dolby Vision tracks which qualify are selected and
 * configured as HEVC base-layer formats. supportsFormat and onInputFormatChanged both go through
 * compatible, which caches one decision per format. onInputFormatChanged sets baseLayerActive, and
 * shouldDiscardDecoderInputBuffer then strips non-base NAL units from each sample before decoding.
 */
package dev.pov.tv

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import java.util.concurrent.ConcurrentHashMap

/** Convert compatible Dolby Vision streams to their hardware-decodable base layer. */
@UnstableApi
class DolbyVisionVideoRenderer(
    builder: MediaCodecVideoRenderer.Builder,
    private val appContext: Context,
    private val mode: DolbyVisionMode,
) : MediaCodecVideoRenderer(builder) {
    /**
     * Caches compatible's result per format; formats left unconverted map to themselves.
     */
    private val formats = ConcurrentHashMap<Format, Format>()
    /**
     * Set on every input format change; true only when a Dolby Vision input was rewritten to
     * H.265.
     */
    private var baseLayerActive = false

    private fun compatible(format: Format, selector: MediaCodecSelector): Format = if (format.sampleMimeType != MimeTypes.VIDEO_DOLBY_VISION || mode == DolbyVisionMode.STANDARD) format
    else formats.getOrPut(format) {
        val display = (appContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
        val hdr = display?.hdrCapabilities?.supportedHdrTypes ?: IntArray(0)
        // Only HDR10 and HLG display support become allowed base-layer transfers.
        val transfers = buildSet {
            if (Display.HdrCapabilities.HDR_TYPE_HDR10 in hdr) add(C.COLOR_TRANSFER_ST2084)
            if (Display.HdrCapabilities.HDR_TYPE_HLG in hdr) add(C.COLOR_TRANSFER_HLG)
        }
        // In Auto, native Dolby Vision counts as supported only when the display
        // reports it and a decoder accepts this exact format.
        val nativeSupported = mode == DolbyVisionMode.AUTO && format.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION &&
            Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION in hdr &&
            try {
                selector.getDecoderInfos(MimeTypes.VIDEO_DOLBY_VISION, false, false).any { it.isFormatSupported(appContext, format) }
            } catch (e: Exception) {
                // A failed decoder query counts as native support, which in Auto keeps Dolby
                // Vision.
                true
            }
        DolbyVisionCompatibility.baseFormat(format, mode, nativeSupported, transfers) ?: format
    }

    override fun supportsFormat(mediaCodecSelector: MediaCodecSelector, format: Format): Int =
        super.supportsFormat(mediaCodecSelector, compatible(format, mediaCodecSelector))

    override fun onInputFormatChanged(formatHolder: FormatHolder): DecoderReuseEvaluation? {
        val original = checkNotNull(formatHolder.format)
        // The default selector is used here, so a cached decision may come from either this or
        // supportsFormat's selector.
        val selector = MediaCodecSelector.DEFAULT
        val base = compatible(original, selector)
        baseLayerActive = original.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION && base.sampleMimeType == MimeTypes.VIDEO_H265
        if (!baseLayerActive) return super.onInputFormatChanged(formatHolder)
        // The fresh holder carries the base format along with the original DRM session.
        val compatibleHolder = FormatHolder().apply {
            format = base
            drmSession = formatHolder.drmSession
        }
        return super.onInputFormatChanged(compatibleHolder)
    }

    override fun shouldDiscardDecoderInputBuffer(buffer: DecoderInputBuffer): Boolean {
        if (super.shouldDiscardDecoderInputBuffer(buffer)) return true
        if (!baseLayerActive) return false
        return try {
            if (buffer.isEncrypted) throw IllegalStateException("Encrypted Dolby Vision cannot use base-layer processing")
            val data = buffer.data ?: return false
            // The sample occupies 0 until position, and the duplicate gives retainBaseLayer that
            // window.
            val size = data.position()
            val scan = data.duplicate()
            scan.position(0)
            scan.limit(size)
            val retained = DolbyVisionCompatibility.retainBaseLayer(scan)
            // Position marks the end of the compacted sample; e.g. 5000 bytes with 1200 of dropped
            // units leave position 3800.
            data.position(retained)
            // A sample with nothing left is cleared and discarded.
            if (retained == 0) buffer.clear()
            retained == 0
        } catch (e: RuntimeException) {
            // Framing errors surface as a renderer error with the unsupported-format code.
            throw createRendererException(e, codecInputFormat, PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)
        }
    }
}
