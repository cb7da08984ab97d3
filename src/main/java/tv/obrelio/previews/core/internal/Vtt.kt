/*
 * Turns WebVTT thumbnail text into VttCue records sorted by start time. parse converts each timing
 * line with parseTime and hands the next non-blank line to parseTile. Cues whose payload fails to
 * parse are dropped.
 */
package tv.obrelio.previews.core.internal

import tv.obrelio.previews.core.ObrelioTile

/**
 * Minimal WebVTT thumbnail-cue parser. A cue looks like:
 *
 *   00:00:10.000 --> 00:00:20.000
 *   https://.../sprite.jpg#xywh=0,0,160,90
 *
 * Anything we get is best-effort: malformed cues are skipped.
 */
internal object Vtt {

    /**
     * Every line containing "-->" is tried as a timing line. The index moves by one, so payload
     * lines are scanned too.
     */
    fun parse(vtt: String): List<VttCue> {
        val cues = mutableListOf<VttCue>()
        val lines = vtt.lines()
        var i = 0
        while (i < lines.size) {
            val timingRaw = lines[i].trim()
            if (timingRaw.contains("-->")) {
                val parts = timingRaw.split("-->")
                if (parts.size == 2) {
                    val start = parseTime(parts[0].trim())
                    val end = parseTime(parts[1].trim())
                    // Next non-blank line is the payload (URL + #xywh fragment).
                    val payload = lines.drop(i + 1).firstOrNull { it.isNotBlank() }?.trim()
                    val tile = payload?.let { parseTile(it) }
                    if (tile != null) cues += VttCue(start, end, tile)
                }
            }
            i++
        }
        // Cues come back ordered by startMs, whatever the file order; equal starts keep file
        // order.
        cues.sortBy { it.startMs }
        return cues
    }

    /**
     * Splits at the last '#'. For example, "a.jpg#xywh=0,90,160,90" gives x=0, y=90, w=160, h=90.
     * Values past the fourth are ignored, and any non-integer rejects the tile.
     */
    private fun parseTile(payload: String): ObrelioTile? {
        val hash = payload.lastIndexOf('#')
        if (hash < 0) return null
        val url = payload.substring(0, hash)
        val fragment = payload.substring(hash + 1)
        if (!fragment.startsWith("xywh=")) return null
        val nums = fragment.removePrefix("xywh=").split(",")
        if (nums.size < 4) return null
        return ObrelioTile(
            sheetUrl = url,
            x = nums[0].trim().toIntOrNull() ?: return null,
            y = nums[1].trim().toIntOrNull() ?: return null,
            w = nums[2].trim().toIntOrNull() ?: return null,
            h = nums[3].trim().toIntOrNull() ?: return null,
        )
    }

    /**
     * Takes mm:ss.fff or hh:mm:ss.fff; "01:02:03.500" gives 3,600,000 + 120,000 + 3,500 =
     * 3,723,500. Unparsable fields count as zero, and other shapes give 0.
     */
    private fun parseTime(t: String): Long {
        val parts = t.split(":")
        return when (parts.size) {
            2 -> (parts[0].toLongOrNull() ?: 0L) * 60_000 +
                ((parts[1].toDoubleOrNull() ?: 0.0) * 1000).toLong()
            3 -> (parts[0].toLongOrNull() ?: 0L) * 3_600_000 +
                (parts[1].toLongOrNull() ?: 0L) * 60_000 +
                ((parts[2].toDoubleOrNull() ?: 0.0) * 1000).toLong()
            else -> 0L
        }
    }
}
