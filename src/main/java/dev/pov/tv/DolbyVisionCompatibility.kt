/*
 * Decides whether a Dolby Vision profile 7 or 8 stream can be played as its plain HEVC base layer,
 * and strips the other NAL units from start-code framed data. baseFormat builds the H.265 Format
 * and passes each initialization buffer through retainBaseLayer. profile parses the codecs string,
 * and prefixLength finds 3- and 4-byte start codes for the scanner.
 */
package dev.pov.tv

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.container.NalUnitUtil
import java.nio.ByteBuffer

/** Dolby Vision profile 7/8 → HDR10/HLG base-layer policy plus NAL framing. */
object DolbyVisionCompatibility {
    /**
     * Captures the two-digit profile; e.g. "dvhe.08.06" yields 8.
     */
    private val DV_CODEC_REGEX = Regex("^(?:dvhe|dvh1)\\.(\\d{2})\\.\\d{2}$")

    fun profile(format: Format): Int? {
        if (format.sampleMimeType != MimeTypes.VIDEO_DOLBY_VISION) return null
        return format.codecs?.let { DV_CODEC_REGEX.matchEntire(it)?.groupValues?.get(1)?.toIntOrNull() }
    }

    /**
     * Returns null to keep Dolby Vision in several cases: Standard mode, Auto with native support,
     * DRM or crypto, or a profile other than 7 or 8. It also returns null unless colour is BT.2020
     * limited range with a transfer the display supports, and profile 7 needs ST 2084.
     */
    fun baseFormat(format: Format, mode: DolbyVisionMode, nativeSupported: Boolean, displayTransfers: Set<Int>): Format? {
        // Standard mode is the kill switch; Auto also kill-switches DV when a
        // device advertises a decoder it can actually initialize.
        if (mode == DolbyVisionMode.STANDARD ||
            (mode == DolbyVisionMode.AUTO && nativeSupported) ||
            format.sampleMimeType != MimeTypes.VIDEO_DOLBY_VISION ||
            format.drmInitData != null || format.cryptoType != C.CRYPTO_TYPE_NONE) return null
        val profile = profile(format)
        if (profile != 7 && profile != 8) return null
        val color = format.colorInfo ?: return null
        val base = color.colorTransfer
        val supported = color.colorSpace == C.COLOR_SPACE_BT2020 && color.colorRange == C.COLOR_RANGE_LIMITED && base in setOf(C.COLOR_TRANSFER_ST2084, C.COLOR_TRANSFER_HLG) && base in displayTransfers
        if (!supported || (profile == 7 && color.colorTransfer != C.COLOR_TRANSFER_ST2084)) return null
        return try {
            val baseCodecs = NalUnitUtil.getH265BaseLayerCodecsString(format.initializationData) ?: return null
            if (!baseCodecs.startsWith("hvc1.2.")) return null
            val initData = format.initializationData.map { original ->
                val wrapped = ByteBuffer.wrap(original.copyOf())
                wrapped.array().copyOf(retainBaseLayer(wrapped))
            }.filter { it.isNotEmpty() }
            if (initData.isEmpty()) return null
            format.buildUpon().setSampleMimeType(MimeTypes.VIDEO_H265).setCodecs(baseCodecs).setInitializationData(initData).build()
        } catch (_: RuntimeException) { null }
    }

    /** Rewrites start-code framed HEVC data in place, keeping only base-layer NAL units, and returns the retained length. */
    fun retainBaseLayer(data: ByteBuffer): Int {
        val size = data.limit()
        if (size == 0) return 0
        // Compaction writes over the same backing array starting at index 0, so the buffer must
        // begin at position 0 and be writable.
        require(data.position() == 0 && !data.isReadOnly)
        var read = 0; var write = 0
        while (read < size) {
            val prefix = prefixLength(size, data, read)
            require(prefix != 0) { "Unsupported HEVC sample framing" }
            val payload = read + prefix
            require(payload + 2 <= size) { "Truncated HEVC NAL unit" }
            val first = data.get(payload).toInt() and 0xFF
            val second = data.get(payload + 1).toInt() and 0xFF
            // The forbidden-zero bit must be clear and nuh_temporal_id_plus1 must be nonzero.
            require(first and 0x80 == 0 && second and 0x07 != 0) { "Invalid HEVC NAL header" }
            val type = (first shr 1) and 0x3F
            // Layer id is the first byte's low bit plus the second byte's top five bits; e.g.
            // bytes 0x40 0x01 give type 32, layer 0.
            val layer = ((first and 0x01) shl 5) or (second shr 3)
            // Keep NAL units with nuh_layer_id 0, except types 62 and 63.
            var next = payload + 2
            // Scans byte by byte to the next start code or the end, so each unit's span includes
            // its own prefix.
            while (next < size && prefixLength(size, data, next) == 0) next++
            if (layer == 0 && type != 62 && type != 63) repeat(next - read) { data.put(write++, data.get(read++)) }
            read = next
        }
        return write
    }

    private fun prefixLength(size: Int, data: ByteBuffer, offset: Int): Int = when {
        offset + 4 <= size &&
            data.get(offset) == 0.toByte() &&
            data.get(offset + 1) == 0.toByte() &&
            data.get(offset + 2) == 0.toByte() &&
            data.get(offset + 3) == 1.toByte() -> 4
        offset + 3 <= size && data.get(offset) == 0.toByte() && data.get(offset + 1) == 0.toByte() && data.get(offset + 2) == 1.toByte() -> 3
        else -> 0
    }
}
