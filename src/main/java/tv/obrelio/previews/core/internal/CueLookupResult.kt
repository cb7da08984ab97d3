/*
 * Groups VTT cues with their source duration in milliseconds and a scale.
 */
package tv.obrelio.previews.core.internal

internal data class CueLookupResult(
    val cues: List<VttCue>,
    val sourceDurationMs: Long,
    val scale: Double,
)
