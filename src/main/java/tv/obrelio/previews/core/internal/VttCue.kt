/*
 * One parsed cue: its millisecond time range and its tile.
 */
package tv.obrelio.previews.core.internal

import tv.obrelio.previews.core.ObrelioTile

internal data class VttCue(val startMs: Long, val endMs: Long, val tile: ObrelioTile)
