/*
 * One badge: the text it shows and the kind that picks its colours.
 */
package dev.pov.tv

data class PlayerBadge(
    val label: String,
    val kind: PlayerBadgeKind,
)
