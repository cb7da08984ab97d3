/*
 * Saves home-screen shelves to a JSON file and restores them only while the revision matches and
 * the data is under six hours old. save writes the shelves and their items through json, and load
 * reads them back through item. Any read or write failure is swallowed, so load returns either a
 * usable list or null.
 */
package dev.pov.tv.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class HomeShelfCache(
    private val file: File,
    private val now: () -> Long = System::currentTimeMillis,
) {
    fun load(revision: String): List<CatalogApi.HomeShelf>? {
        return try {
            val root = JSONObject(file.readText())
            val age = now() - root.getLong("savedAt")
            // A negative age is also rejected; for example, savedAt 1000 with now at 500 gives
            // -500, so the cache is ignored.
            if (root.optString("revision") != revision || age !in 0 until MAX_AGE_MS) return null
            val array = root.getJSONArray("shelves")
            // If every shelf has no items the result is null, the same case that save refuses to
            // write.
            List(array.length()) { shelfIndex ->
                val shelf = array.getJSONObject(shelfIndex)
                val items = shelf.getJSONArray("items")
                CatalogApi.HomeShelf(
                    title = shelf.getString("title"),
                    type = shelf.getString("type"),
                    items = List(items.length()) { item(items.getJSONObject(it)) },
                    id = shelf.optString("id"),
                )
            }.takeIf { shelves -> shelves.any { it.items.isNotEmpty() } }
        } catch (_: Exception) {
            // A missing file, malformed JSON or an absent required key all end here as a cache
            // miss.
            null
        }
    }

    fun save(revision: String, all: List<CatalogApi.HomeShelf>) {
        // Unavailable addon shelves are dropped; any other unavailable shelf means the result is incomplete.
        val shelves = all.filterNot { it.unavailable && it.id.startsWith("addon:") }
        // Nothing is written for an empty or itemless list, so the cache file already on disk
        // stays in place.
        if (shelves.any { it.unavailable } || shelves.isEmpty() || shelves.none { it.items.isNotEmpty() }) return
        val payload = JSONArray()
        shelves.forEach { shelf ->
            payload.put(JSONObject()
                .put("title", shelf.title).put("type", shelf.type).put("id", shelf.id)
                .put("items", JSONArray().also { items -> shelf.items.forEach { items.put(json(it)) } }))
        }
        runCatching {
            // The payload goes to a sibling temp file that is then renamed, so a write that fails
            // midway leaves the target untouched.
            val temp = File(file.parentFile, "${file.name}.tmp")
            temp.writeText(JSONObject().put("revision", revision).put("savedAt", now())
                .put("shelves", payload).toString())
            temp.renameTo(file)
        }
    }

    companion object {
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        const val MAX_AGE_MS = 6 * 60 * 60 * 1000L

        /**
         * Only shelf titles and each item's type joined with its imdbId are compared, in order;
         * posters and other fields are ignored.
         */
        fun sameRows(a: List<CatalogApi.HomeShelf>, b: List<CatalogApi.HomeShelf>) =
            a.map { shelf -> shelf.title to shelf.items.map { it.type + it.imdbId } } ==
                b.map { shelf -> shelf.title to shelf.items.map { it.type + it.imdbId } }

        private fun json(item: MediaItemData) = JSONObject()
            .put("imdbId", item.imdbId).put("type", item.type).put("title", item.title)
            .put("year", item.year).put("poster", item.poster).put("background", item.background)
            .put("description", item.description).put("genres", JSONArray(item.genres))
            .put("runtime", item.runtime).put("rating", item.rating)

        /**
         * imdbId, type and title are required and throw if absent, which load treats as a miss;
         * missing genres become an empty list.
         */
        private fun item(json: JSONObject) = MediaItemData(
            imdbId = json.getString("imdbId"), type = json.getString("type"),
            title = json.getString("title"), year = json.optString("year"),
            poster = json.optString("poster"), background = json.optString("background"),
            description = json.optString("description"),
            genres = json.optJSONArray("genres")?.let { array ->
                List(array.length()) { array.getString(it) }
            } ?: emptyList(),
            runtime = json.optString("runtime"), rating = json.optString("rating"),
        )
    }
}
