/*
 * Holds a theme's colour ints; primaryButton defaults to accent, and success defaults to a fixed
 * colour.
 */
package dev.pov.tv

internal data class ThemePalette(
    val background: Int,
    val panel: Int,
    val text: Int,
    val muted: Int,
    val accent: Int,
    val secondaryAccent: Int,
    val buttonText: Int,
    val border: Int,
    val navSelected: Int,
    val progress: Int,
    val primaryButton: Int = accent,
    val success: Int = 0xFF38E965.toInt(),
)
