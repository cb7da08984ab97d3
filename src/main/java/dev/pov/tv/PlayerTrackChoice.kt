/*
 * Holds one track option: a label, type and kind, with an optional media3 TrackGroup and index
 * that default to null and -1.
 */
package dev.pov.tv

import androidx.media3.common.TrackGroup

internal data class PlayerTrackChoice(
    val label: String,
    val type: Int,
    val kind: TrackChoiceKind,
    val activeForPlayback: Boolean = false,
    val group: TrackGroup? = null,
    val index: Int = -1,
    val selectable: Boolean = true,
    val selected: Boolean = false,
    val unavailableReason: String? = null,
)
