/*
 * Saved focus key and vertical scroll offset for TvFocusController.restore.
 */
package dev.pov.tv

internal data class TvFocusSnapshot(val key: String?, val scrollY: Int)
