package tv.obrelio.previews.core

// A region of a sprite sheet.
data class ObrelioTile(
    val sheetUrl: String,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
)
