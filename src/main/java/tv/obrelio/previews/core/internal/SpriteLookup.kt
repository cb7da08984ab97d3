/*
 * Decodes a required vtt_url; absent scale becomes 1.0 and absent source_duration_ms becomes 0.
 */
package tv.obrelio.previews.core.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SpriteLookup(
    @SerialName("vtt_url") val vttUrl: String,
    val scale: Double = 1.0,
    @SerialName("source_duration_ms") val sourceDurationMs: Long = 0L,
)
