// Stand-in for a Stremio-style catalog add-on (catalogs.pov.test): its manifest and its catalogs
// (newest movies, best-rated shows, and a search-only catalog that needs its search extra),
// computed from StubData with the skip extra for paging.
package dev.pov.stubs

import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object CatalogAddon : StubService {
    private const val PAGE = 100
    private val catalogPath = Regex("/catalog/(movie|series)/([^/]+?)(?:/([^/]+))?\\.json")

    override fun handle(request: StubRequest): StubResponse? {
        if (request.path == "/manifest.json") return jsonResponse(buildJsonObject {
            put("id", "test.pov.catalogs")
            put("version", "1.0.0")
            put("name", "Pov Test Catalogs")
            putJsonArray("resources") { add("catalog") }
            putJsonArray("types") { add("movie"); add("series") }
            putJsonArray("catalogs") {
                addJsonObject { put("type", "movie"); put("id", "recent"); put("name", "Recently Added") }
                addJsonObject { put("type", "series"); put("id", "acclaimed"); put("name", "Acclaimed") }
                addJsonObject {
                    put("type", "movie"); put("id", "find"); put("name", "Find")
                    putJsonArray("extra") { addJsonObject { put("name", "search"); put("isRequired", true) } }
                }
            }
        })
        val match = catalogPath.matchEntire(request.path) ?: return null
        val (type, id, segment) = match.destructured
        val extras = Cinemeta.extras(segment)
        val titles = StubData.titles.filter { it.type == type }
        val items = when (decode(id)) {
            "recent" -> titles.sortedWith(compareBy({ -it.year }, { it.popularity }))
            "acclaimed" -> titles.sortedByDescending { it.imdbRating.toDouble() }
            "find" -> titles.filter { Cinemeta.matches(it.name, extras["search"] ?: return errorResponse(400, "search is required")) }
            else -> return null
        }
        val skip = extras["skip"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        return jsonResponse(buildJsonObject {
            putJsonArray("metas") { items.drop(skip).take(PAGE).forEach { add(Cinemeta.meta(it, videos = false)) } }
        })
    }
}
