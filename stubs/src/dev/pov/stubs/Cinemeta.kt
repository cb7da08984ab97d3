// Stand-in for Cinemeta (v3-cinemeta.strem.io), the public movie and series metadata add-on: the
// catalogs (top, imdbRating, year, with genre/skip/search extras) and the per-title meta with
// episodes, all computed from StubData.
package dev.pov.stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object Cinemeta : StubService {
    private const val PAGE = 100
    private val catalogPath = Regex("/catalog/(movie|series)/(top|imdbRating|year)(?:/([^/]+))?\\.json")
    private val metaPath = Regex("/meta/(movie|series)/([^/]+)\\.json")

    override fun handle(request: StubRequest): StubResponse? {
        catalogPath.matchEntire(request.path)?.let { match ->
            val (type, catalog, extras) = match.destructured
            val items = catalog(type, catalog, extras(extras))
            return jsonResponse(buildJsonObject { putJsonArray("metas") { items.forEach { add(meta(it, videos = false)) } } })
        }
        metaPath.matchEntire(request.path)?.let { match ->
            val title = StubData.find(match.groupValues[1], decode(match.groupValues[2])) ?: return null
            return jsonResponse(buildJsonObject { put("meta", meta(title, videos = true)) })
        }
        return null
    }

    /** "genre=Drama&skip=100" (one path segment, each part percent-encoded) -> its keys and values. */
    internal fun extras(segment: String): Map<String, String> =
        segment.split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

    private fun catalog(type: String, catalog: String, extras: Map<String, String>): List<StubTitle> {
        var items = StubData.titles.filter { it.type == type }
        extras["genre"]?.let { genre ->
            // The year catalog uses its genre extra for the year.
            items = items.filter { if (catalog == "year") it.year.toString() == genre else genre in it.genres }
        }
        extras["search"]?.let { query -> items = items.filter { matches(it.name, query) } }
        items = if (catalog == "imdbRating") items.sortedByDescending { it.imdbRating.toDouble() } else items.sortedBy { it.popularity }
        val skip = extras["skip"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        return items.drop(skip).take(PAGE)
    }

    /** Every word of the query starts a word of the name, ignoring case. */
    internal fun matches(name: String, query: String): Boolean {
        val words = { text: String -> text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() } }
        val nameWords = words(name)
        val queryWords = words(query)
        return queryWords.isNotEmpty() && queryWords.all { q -> nameWords.any { it.startsWith(q) } }
    }

    internal fun meta(title: StubTitle, videos: Boolean): JsonObject = buildJsonObject {
        put("id", title.imdbId)
        put("imdb_id", title.imdbId)
        put("type", title.type)
        put("name", title.name)
        put("releaseInfo", title.releaseInfo)
        put("year", title.releaseInfo)
        put("poster", StubData.imageUrl(title.poster))
        put("background", StubData.imageUrl(title.background))
        put("description", title.description)
        putJsonArray("genres") { title.genres.forEach { add(it) } }
        put("runtime", title.runtime)
        put("imdbRating", title.imdbRating)
        put("popularity", title.popularity)
        if (videos && title.type == "series") putJsonArray("videos") {
            title.episodes.forEach { episode ->
                add(buildJsonObject {
                    put("id", "${title.imdbId}:${episode.season}:${episode.episode}")
                    put("season", episode.season)
                    put("episode", episode.episode)
                    put("title", episode.title)
                    put("released", "${episode.released}T00:00:00.000Z")
                    put("thumbnail", StubData.imageUrl(episode.thumbnail))
                    put("overview", episode.overview)
                })
            }
        }
    }
}
