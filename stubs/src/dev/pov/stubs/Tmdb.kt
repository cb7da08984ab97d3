// Stand-in for TMDB (api.themoviedb.org v3: configuration, trending, popular, now playing,
// discover with genre, sort, vote and date filters, external ids; a v3 key in api_key or a v4
// token as Bearer) and its image host (image.tmdb.org), computed from StubData's titles and
// their TMDB ids. Real pages hold 20 results; the stand-in's data is small, so its pages hold 5.
package dev.pov.stubs

import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object Tmdb : StubService {
    private const val PAGE = 5
    // Genre name -> TMDB genre id for movies and for TV (TV folds some genres together).
    private val GENRES = mapOf(
        "Action" to (28 to 10759), "Adventure" to (12 to 10759), "Animation" to (16 to 16), "Comedy" to (35 to 35),
        "Crime" to (80 to 80), "Drama" to (18 to 18), "Family" to (10751 to 10751), "Fantasy" to (14 to 10765),
        "Mystery" to (9648 to 9648), "Sci-Fi" to (878 to 10765), "Thriller" to (53 to null), "Western" to (37 to 37),
    )
    private val listPath = Regex("/3/(?:(trending)/(movie|tv)/(?:day|week)|(movie|tv)/(popular|now_playing)|(discover)/(movie|tv))")
    private val idsPath = Regex("/3/(movie|tv)/([0-9]+)/external_ids")

    override fun handle(request: StubRequest): StubResponse? {
        if (!request.path.startsWith("/3/")) return null
        val key = request.query["api_key"] ?: request.header("Authorization")?.removePrefix("Bearer ").orEmpty()
        // Only the key's shape is checked: any 32 hex digits or any eyJ-prefixed three-part token
        // passes, unlike TMDB, which rejects keys it never issued.
        if (!key.matches(Regex("[0-9a-f]{32}|eyJ[\\w-]+\\.[\\w-]+\\.[\\w-]+"))) return jsonResponse(buildJsonObject {
            put("status_code", 7); put("status_message", "Invalid API key: You must be granted a valid key."); put("success", false)
        }, 401)
        if (request.path == "/3/configuration") return jsonResponse(buildJsonObject {
            putJsonObject("images") {
                put("secure_base_url", "https://image.tmdb.org/t/p/")
                // TMDB lists more poster and backdrop sizes than these two each.
                putJsonArray("poster_sizes") { listOf("w342", "original").forEach { add(it) } }
                putJsonArray("backdrop_sizes") { listOf("w1280", "original").forEach { add(it) } }
            }
        })
        idsPath.matchEntire(request.path)?.let { match ->
            val title = titles(match.groupValues[1]).find { it.tmdbId.toString() == match.groupValues[2] }
                ?: return jsonResponse(buildJsonObject { put("status_code", 34); put("status_message", "The resource you requested could not be found.") }, 404)
            // TMDB also returns other external ids here; this stub returns only the IMDb id.
            return jsonResponse(buildJsonObject { put("id", title.tmdbId); put("imdb_id", title.imdbId) })
        }
        val match = listPath.matchEntire(request.path) ?: return null
        val (trending, trendingKind, kind, list, discover, discoverKind) = match.destructured
        val tmdbType = trendingKind.ifEmpty { kind }.ifEmpty { discoverKind }
        val q = request.query
        var items = titles(tmdbType)
        items = when {
            // Day and week windows give the same order here, unlike TMDB's trending.
            trending.isNotEmpty() -> items.sortedWith(compareBy({ -it.year }, { it.popularity }))
            list == "now_playing" -> items.filter { it.year == LocalDate.now(ZoneOffset.UTC).year }.sortedBy { it.popularity }
            discover.isNotEmpty() -> discover(items, tmdbType, q)
            else -> items.sortedBy { it.popularity }
        }
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return jsonResponse(buildJsonObject {
            put("page", page)
            putJsonArray("results") { items.drop((page - 1) * PAGE).take(PAGE).forEach { t -> addJsonObject {
                put("id", t.tmdbId)
                put(if (tmdbType == "movie") "title" else "name", t.name)
                put(if (tmdbType == "movie") "release_date" else "first_air_date", released(t).toString())
                put("poster_path", "/${t.poster}.png")
                put("backdrop_path", "/${t.background}.png")
                put("overview", t.description)
                putJsonArray("genre_ids") { genreIds(t, tmdbType).forEach { add(it) } }
                put("vote_average", t.imdbRating.toDouble())
                put("vote_count", votes(t))
                put("popularity", 100.0 / t.popularity)
            } } }
            put("total_pages", (items.size + PAGE - 1) / PAGE)
            put("total_results", items.size)
        })
    }

    private fun titles(tmdbType: String) = StubData.titles.filter { it.type == if (tmdbType == "movie") "movie" else "series" }

    private fun discover(items: List<StubTitle>, tmdbType: String, q: Map<String, String>): List<StubTitle> {
        val date = if (tmdbType == "movie") "primary_release_date" else "first_air_date"
        return items
            .filter { t -> q["with_genres"].orEmpty().split(',').filter { it.isNotEmpty() }.all { it.toInt() in genreIds(t, tmdbType) } }
            .filter { t -> q["vote_count.gte"]?.let { votes(t) >= it.toInt() } ?: true }
            .filter { t -> q["$date.lte"]?.let { !released(t).isAfter(LocalDate.parse(it)) } ?: true }
            .let { found ->
                when (q["sort_by"]) {
                    "vote_average.desc" -> found.sortedByDescending { it.imdbRating.toDouble() }
                    "$date.desc" -> found.sortedByDescending { released(it) }
                    else -> found.sortedBy { it.popularity }
                }
            }
    }

    private fun genreIds(t: StubTitle, tmdbType: String) =
        t.genres.mapNotNull { GENRES[it]?.let { ids -> if (tmdbType == "movie") ids.first else ids.second } }.distinct()

    // Vote counts follow the popularity rank: the most popular title has the most votes.
    private fun votes(t: StubTitle) = 500 * (12 - t.popularity)

    private fun released(t: StubTitle): LocalDate =
        t.episodes.filter { it.season > 0 }.minOfOrNull { it.released } ?: LocalDate.of(t.year, 1, 1)

    /** image.tmdb.org: /t/p/<size>/<name>.png serves stubs/images/<name>.png. */
    val images = StubService { request ->
        val name = Regex("/t/p/\\w+/([A-Za-z0-9_-]+)\\.png").matchEntire(request.path)?.groupValues?.get(1)
        // The size segment is ignored, so every size serves the same file, unlike the TMDB image
        // host, which scales per size.
        name?.let { Images.handle(StubRequest(request.method, request.host, "/$it.png", request.query, request.headers, request.body)) }
    }
}
