/*
 * Tracks a session's volume boost in decibels and turns reports from the current PCM gain
 * processor into a user-facing state. createAudioProcessor bumps a generation counter, creates a
 * processor and pushes the current gain to it. The processor's route callbacks are posted through
 * dispatchToMain and applied only if they belong to that generation. setGain, close and resetGain
 * change the requested gain. Each change ends in updateState, which calls onStateChanged only when
 * the state really differs.
 */
package dev.pov.tv

internal class SessionVolumeBoost(
    private val dispatchToMain: ((() -> Unit) -> Unit),
    private val onStateChanged: () -> Unit = {},
) {
    var state: VolumeBoostState = VolumeBoostState.OFF
        private set
    var gainDb: Int = 0
        private set

    private var processor: SoftwarePcmGainAudioProcessor? = null
    private var generation: Long = 0L
    private var requestedRevision: Long = 0L
    private var processedGainDb: Int? = null
    private var routeState = PcmGainRoute.WAITING

    val processedPcmFrames: Long
        get() = processor?.processedPcmFrames ?: 0L

    fun createAudioProcessor(): SoftwarePcmGainAudioProcessor {
        // The captured generation lets callbacks from processors created earlier be recognised and
        // dropped.
        val callbackGeneration = ++generation
        // The outgoing processor is muted before it is replaced.
        processor?.setGainDb(0)
        routeState = PcmGainRoute.WAITING
        processedGainDb = null

        val newProcessor = SoftwarePcmGainAudioProcessor { route, appliedGain, revision ->
            dispatchToMain {
                applyRouteUpdate(callbackGeneration, route, revision, appliedGain)
            }
        }
        processor = newProcessor
        // A PROCESSING report counts only if it carries this returned revision.
        requestedRevision = newProcessor.setGainDb(gainDb)
        updateState()
        return newProcessor
    }

    // Ignores callbacks from replaced processors and processing reports for outdated gain requests.
    private fun applyRouteUpdate(
        callbackGeneration: Long,
        route: PcmGainRoute,
        revision: Long,
        appliedGain: Int?,
    ) {
        if (callbackGeneration != generation) return
        if (route == PcmGainRoute.PROCESSING && revision != requestedRevision) return
        routeState = route
        processedGainDb = appliedGain
        updateState()
    }

    fun setGain(db: Int): VolumeBoostState {
        require(db in STEPS) { "Unsupported volume boost" }
        gainDb = db
        requestedRevision = processor?.setGainDb(db) ?: 0L
        // A processed gain is kept only if it already equals the new request. Going from 6 to 9
        // with 6 processed clears it, so the state stays WAITING_FOR_AUDIO until a report for 9
        // arrives.
        if (processedGainDb != db) processedGainDb = null
        updateState()
        return state
    }

    fun close() {
        // Advancing the generation makes callbacks still queued from the closed processor fall out
        // in applyRouteUpdate.
        generation++
        processor?.setGainDb(0)
        processor = null
        gainDb = 0
        processedGainDb = null
        routeState = PcmGainRoute.WAITING
        updateState()
    }

    fun resetGain() {
        setGain(0)
    }

    private fun updateState() {
        // For example, a gain of 6 with route PROCESSING and processed gain 6 gives REQUESTED,
        // while a processed gain of 3 gives WAITING_FOR_AUDIO.
        val newState = when {
            gainDb == 0 -> VolumeBoostState.OFF
            routeState == PcmGainRoute.BYPASSED -> VolumeBoostState.UNAVAILABLE
            routeState == PcmGainRoute.PROCESSING ->
                if (processedGainDb == gainDb) VolumeBoostState.REQUESTED else VolumeBoostState.WAITING_FOR_AUDIO
            else -> VolumeBoostState.WAITING_FOR_AUDIO
        }
        if (state != newState) {
            state = newState
            onStateChanged()
        }
    }

    companion object {
        /**
         * Allowed gains; the processor validates against this list and builds its multipliers from
         * it.
         */
        val STEPS = listOf(0, 3, 6, 9, 12)
    }
}
