/*
 * Colour tones for source badges; SourceBadgeStrip maps each to text, fill and stroke colours.
 */
package dev.pov.tv

internal enum class SourceBadgeTone { UHD, FULL_HD, HD, OTHER, NEUTRAL }
