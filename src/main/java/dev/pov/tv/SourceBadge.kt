/*
 * Holds a badge's label, its colour tone and a flag for the larger quality text size.
 */
package dev.pov.tv

internal data class SourceBadge(
    val label: String,
    val tone: SourceBadgeTone = SourceBadgeTone.NEUTRAL,
    val quality: Boolean = false,
)
