/*
 * A Media3 audio processor that scales 16-bit little-endian PCM by a gain taken from fixed decibel
 * steps and reports which route the audio takes. The request field is volatile and setGainDb is
 * synchronized, so the gain can be changed from a thread other than the processing one. queueInput
 * reads one request snapshot per buffer, so a whole buffer uses one gain and reports that gain's
 * revision. Other encodings and encoded passthrough are reported as BYPASSED. All reports go
 * through report, which drops exact repeats.
 */
package dev.pov.tv

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import kotlin.math.pow
import kotlin.math.roundToInt

@OptIn(UnstableApi::class)
internal class SoftwarePcmGainAudioProcessor(
    private val onRouteChanged: (PcmGainRoute, Int?, Long) -> Unit = { _, _, _ -> },
) : BaseAudioProcessor() {
    // Pairs a gain with a revision so a processing report can be matched to the request it served.
    private data class GainRequest(
        val db: Int,
        val revision: Long,
    )

    @Volatile private var request = GainRequest(db = 0, revision = 0)
    // -1 means no byte is waiting; otherwise it holds the low byte (0..255) of a sample split
    // across two buffers.
    private var pendingLowByte = -1
    private var pcmRoute = false
    private var reportedRoute: PcmGainRoute? = null
    private var reportedGain: Int? = null
    private var reportedRevision = -1L
    private var channelCount = 1
    // Samples that did not fill a whole frame are carried over, so frame counts stay exact across
    // buffers.
    private var partialFrameSamples = 0

    @Volatile
    var processedPcmFrames = 0L
        private set

    @Synchronized
    fun setGainDb(db: Int): Long {
        require(db in SessionVolumeBoost.STEPS) { "Unsupported volume boost" }
        // The revision rises only when the gain changes, so requesting the same gain twice returns
        // the same revision.
        if (request.db != db) {
            request = GainRequest(db, request.revision + 1)
        }
        return request.revision
    }

    fun onEncodedPassthrough() {
        pcmRoute = false
        pendingLowByte = -1
        partialFrameSamples = 0
        report(PcmGainRoute.BYPASSED, null)
    }

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            pcmRoute = false
            report(PcmGainRoute.BYPASSED, null)
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        pcmRoute = true
        // Clamping to 1 keeps the frame division in queueInput from dividing by zero.
        channelCount = inputAudioFormat.channelCount.coerceAtLeast(1)
        partialFrameSamples = 0
        report(PcmGainRoute.WAITING, null)
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val pendingBytes = if (pendingLowByte >= 0) 1 else 0
        // For example, 5 remaining bytes plus 1 pending byte give 3 samples, so 6 output bytes are
        // reserved.
        val sampleCount = (inputBuffer.remaining() + pendingBytes) / 2
        val outputBuffer = replaceOutputBuffer(sampleCount * 2)
        val requestSnapshot = request
        val appliedDb = requestSnapshot.db
        // For 6 dB this is 10^(6/20), about 1.995.
        val multiplier = MULTIPLIERS.getValue(appliedDb)

        // Completes a sample whose low byte arrived at the end of the previous buffer.
        if (pendingLowByte >= 0 && inputBuffer.hasRemaining()) {
            writeSample(
                db = appliedDb,
                multiplier = multiplier,
                buffer = outputBuffer,
                low = pendingLowByte,
                high = inputBuffer.get().toInt(),
            )
            pendingLowByte = -1
        }

        while (inputBuffer.remaining() >= 2) {
            // The low byte is masked to 0..255; the high byte's sign is settled by the toShort in
            // writeSample.
            val low = inputBuffer.get().toInt() and 0xFF
            val high = inputBuffer.get().toInt()
            writeSample(appliedDb, multiplier, outputBuffer, low, high)
        }

        if (inputBuffer.hasRemaining()) {
            // An odd trailing byte is kept as the low byte of the next buffer's first sample.
            pendingLowByte = inputBuffer.get().toInt() and 0xFF
        }

        outputBuffer.flip()
        if (sampleCount > 0) {
            // For stereo, 5 samples plus 1 carried give 6, so 3 frames are counted and 0 are
            // carried.
            val samples = sampleCount + partialFrameSamples
            processedPcmFrames += (samples / channelCount).toLong()
            partialFrameSamples = samples % channelCount
            // The snapshot's revision is reported, not the current one, so the session can reject
            // reports for a gain that has since changed.
            report(PcmGainRoute.PROCESSING, appliedDb, requestSnapshot.revision)
        }
    }

    override fun onQueueEndOfStream() {
        pendingLowByte = -1
    }

    override fun onFlush() {
        pendingLowByte = -1
        partialFrameSamples = 0
        // After a flush the route stays as configured: WAITING for PCM, BYPASSED otherwise.
        report(if (pcmRoute) PcmGainRoute.WAITING else PcmGainRoute.BYPASSED, null)
    }

    override fun onReset() {
        pcmRoute = false
        pendingLowByte = -1
        partialFrameSamples = 0
        report(PcmGainRoute.WAITING, null)
    }

    // Without an explicit revision, the current request's revision is reported.
    private fun report(route: PcmGainRoute, gainDb: Int?, revision: Long = request.revision) {
        if (reportedRoute == route && reportedGain == gainDb && reportedRevision == revision) return
        reportedRoute = route
        reportedGain = gainDb
        reportedRevision = revision
        onRouteChanged(route, gainDb, revision)
    }

    private companion object {
        private val MULTIPLIERS = SessionVolumeBoost.STEPS.associateWith { db ->
            10.0.pow(db / 20.0)
        }

        // Writes one little-endian 16-bit sample, scaled and clamped when a gain is set.
        private fun writeSample(db: Int, multiplier: Double, buffer: ByteBuffer, low: Int, high: Int) {
            // Bytes 0x34 and 0x12 give 4660. At 6 dB a sample of 20000 becomes about 39905 and is
            // clamped to 32767.
            var sample = (low or (high shl 8)).toShort().toInt()
            if (db != 0) {
                sample = (sample * multiplier).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            }
            buffer.put((sample and 0xFF).toByte())
            buffer.put((sample shr 8).toByte())
        }
    }
}
