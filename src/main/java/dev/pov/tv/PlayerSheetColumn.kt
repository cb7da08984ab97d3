/*
 * Holds one titled column of sheet rows with optional detail text.
 */
package dev.pov.tv

data class PlayerSheetColumn(
    val title: String,
    val detail: String,
    val choices: List<PlayerSheetChoice>,
)
