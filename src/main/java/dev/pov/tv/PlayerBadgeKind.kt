/*
 * Badge categories; in PlayerBadgeRow each kind maps to its own gradient and stroke colours.
 */
package dev.pov.tv

enum class PlayerBadgeKind { QUALITY, SIZE, SOURCE, CODEC, DOLBY_VISION, HDR, AUDIO, CHANNELS }
