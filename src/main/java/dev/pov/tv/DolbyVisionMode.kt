package dev.pov.tv

/** Dolby Vision compatibility mode for the player. */
enum class DolbyVisionMode(val label: String) {
    /**
     * Uses native DV when display and decoder support it, else the HDR base layer.
     */
    AUTO("Automatic compatibility"),
    HDR_BASE("Prefer HDR10 / HLG"),
    STANDARD("Standard player"),
}
