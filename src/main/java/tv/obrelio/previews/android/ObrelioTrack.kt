package tv.obrelio.previews.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import tv.obrelio.previews.core.ObrelioTile
import tv.obrelio.previews.core.internal.CueLookupResult

/**
 * The preview tiles for one piece of content. A position in a gap between cues has no tile; one
 * past the last cue gets the last tile. Images are available only after prefetchSheets().
 */
class ObrelioTrack internal constructor(
    private val lookup: CueLookupResult,
    private val durationMs: Long,
) {
    // Written on the IO dispatcher, read from the UI thread.
    private val sheets = ConcurrentHashMap<String, Bitmap>()

    fun isEmpty(): Boolean = lookup.cues.isEmpty()

    fun tileAt(positionMs: Long): ObrelioTile? {
        val cues = lookup.cues
        // Maps the player position onto the source timeline. With duration 100 000, source 50 000
        // and position 40 000, sourceMs is 20 000.
        val sourceMs = if (durationMs > 0 && lookup.sourceDurationMs > 0) {
            positionMs.toDouble() * lookup.sourceDurationMs / durationMs
        } else {
            positionMs.toDouble()
        }
        // Cue times are in scaled units; with scale 2.0, 20 000.7 becomes t = 40 001.
        val t = floor(sourceMs * lookup.scale).toLong()
        // Last cue starting at or before t.
        var lo = 0
        var hi = cues.size - 1
        var found = -1
        while (lo <= hi) {
            // ushr halves without overflowing when lo + hi exceeds Int.MAX_VALUE.
            val mid = (lo + hi) ushr 1
            if (cues[mid].startMs <= t) {
                found = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        if (found < 0) return null
        val cue = cues[found]
        // The last cue covers everything after its end; any earlier cue covers only up to its
        // endMs.
        return if (found == cues.lastIndex || t < cue.endMs) cue.tile else null
    }

    /**
     * Sheets already loaded are skipped. A failed sheet doesn't stop the others; the first failure
     * is rethrown at the end.
     */
    suspend fun prefetchSheets() = withContext(Dispatchers.IO) {
        var failure: Exception? = null
        // distinct() fetches a sheet shared by many tiles only once.
        for (url in lookup.cues.map { it.tile.sheetUrl }.distinct()) {
            // Cancellation is checked between sheets; a download already started runs to
            // completion.
            ensureActive()
            if (sheets.containsKey(url)) continue
            try {
                val (code, body) = httpGet(url)
                body ?: throw IOException("Obrelio sheet download failed: HTTP $code")
                val bitmap = BitmapFactory.decodeByteArray(body, 0, body.size)
                    ?: throw IOException("Obrelio sheet is not a decodable image: $url")
                sheets[url] = bitmap
            } catch (e: Exception) {
                if (failure == null) failure = e
            }
        }
        failure?.let { throw it }
    }

    /** The tile's region of its sheet, clipped to the sheet; null if the sheet isn't loaded. */
    fun image(tile: ObrelioTile): Bitmap? {
        val sheet = sheets[tile.sheetUrl] ?: return null
        // Clipped to the sheet. A tile at x = -10 with w = 100 gives x 0 and w 90; at x = 150 with
        // w = 100 on a 200-wide sheet, w is 50.
        val x = tile.x.coerceAtLeast(0)
        val y = tile.y.coerceAtLeast(0)
        val w = minOf(tile.x + tile.w, sheet.width) - x
        val h = minOf(tile.y + tile.h, sheet.height) - y
        // A tile wholly outside the sheet has no image; createBitmap would throw on it.
        if (w <= 0 || h <= 0) return null
        return Bitmap.createBitmap(sheet, x, y, w, h)
    }
}
