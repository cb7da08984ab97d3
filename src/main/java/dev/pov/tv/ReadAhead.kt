/*
 * Read-ahead presets, each pairing a menu label with seconds.
 */
package dev.pov.tv

internal enum class ReadAhead(val label: String, val seconds: Int) {
    STANDARD("Standard · 50 seconds", 50),
    LONG("Long · 2 minutes", 120),
    MAXIMUM("Maximum · 5 minutes", 300),
}
