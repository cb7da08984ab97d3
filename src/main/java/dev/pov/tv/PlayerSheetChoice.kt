/*
 * Holds one sheet row's label, checked and selectable flags, and click action.
 */
package dev.pov.tv

data class PlayerSheetChoice(
    val label: String,
    val checked: Boolean = false,
    val selectable: Boolean = true,
    val action: () -> Unit,
)
