package dev.pov.tv.data

import java.io.File
import org.json.JSONObject

/**
 * Last-known watched state keyed to a (service, account revision) pair.
 *
 * Gated by account revision: a different service, a different revision, or no
 * revision at all means nothing is returned.
 */
class WatchedCache(private val file: File) {
    data class Entry(val service: String, val revision: String, val stamp: String, val state: WatchedState)

    /**
     * Any read or parse failure, including a missing file or a missing field, yields null instead
     * of throwing.
     */
    fun load(service: String, revision: String): Entry? = try {
        val json = JSONObject(file.readText())
        val e = Entry(
            json.getString("service"),
            json.getString("revision"),
            json.getString("stamp"),
            WatchedState.fromJson(json.getJSONObject("state")),
        )
        /**
         * A blank revision never matches, so an account without a revision always misses the
         * cache.
         */
        e.takeIf { it.service == service && it.revision == revision && revision.isNotBlank() }
    } catch (_: Exception) { null }

    /**
     * Writing to a sibling temp file first means a failed write leaves the previous cache file
     * untouched.
     */
    fun save(entry: Entry): Result<Unit> = runCatching {
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(
            JSONObject()
                .put("service", entry.service)
                .put("revision", entry.revision)
                .put("stamp", entry.stamp)
                .put("state", entry.state.toJson())
                .toString(),
        )
        // If the rename fails, delete the old cache and try again.
        if (!tmp.renameTo(file)) {
            // Some platforms refuse to rename onto an existing file; the second rename's result is
            // not checked.
            file.delete()
            tmp.renameTo(file)
        }
    }

    fun clear() {
        file.delete()
    }
}
