/*
 * Fetches movie and series listings and title details as JSON from a fixed catalog service, and
 * turns each entry into MediaItemData. Public methods check the media type, build a catalog or
 * meta URL, and pass it to catalog() or publicJson; parseCatalog and parseMeta then drop entries
 * that lack an IMDb-style id or a name. searchAll and homeShelves run several of these fetches at
 * once on short-lived thread pools. Each fetch's failure is caught and reported per type or per
 * shelf, so one failing request does not discard the others.
 */
package dev.pov.tv.data

import java.net.URI
import java.time.Year
import java.time.ZoneOffset
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * publicJson is the only network path: it maps a URL to parsed JSON, and any exception it throws
 * reaches the caller unless a runCatching wraps the call.
 */
class CatalogApi(private val publicJson: (String) -> JSONObject) {
    /**
     * unavailableTypes names each media type whose search threw, so the UI can tell an empty
     * result from a failed one.
     */
    data class SearchResults(
        val items: List<MediaItemData>,
        val unavailableTypes: List<String>
    )

    /**
     * unavailable is true only when the shelf's fetch failed, in which case items is empty; id
     * keeps its default here.
     */
    data class HomeShelf(
        val title: String,
        val type: String,
        val items: List<MediaItemData>,
        val unavailable: Boolean = false,
        val id: String = ""
    )

    constructor() : this(Net::publicJson)

    fun searchAll(query: String): SearchResults {
        if (query.isBlank()) return SearchResults(emptyList(), emptyList())
        /**
         * One thread per type; runCatching inside each task means get() returns a Result instead
         * of throwing ExecutionException.
         */
        val pool = Executors.newFixedThreadPool(2)
        return try {
            val types = listOf("movie", "series")
            val outcomes = types.map { type ->
                pool.submit(Callable { runCatching { search(query, type) } })
            }.map { it.get() }
            // Only a failure of both searches raises an error; a single failure still yields the
            // other type's results.
            if (outcomes.none { it.isSuccess }) {
                throw IllegalStateException("Search is temporarily unavailable. Please try again.")
            }
            // Failed types contribute an empty list. For example, movies [m1, m2, m3] and series
            // [s1] interleave to m1, s1, m2, m3, and distinctBy keeps the first of any repeated
            // type and id pair.
            val grouped = outcomes.map { it.getOrDefault(emptyList()) }
            // Interleave the movie and series results by rank.
            val ordered = (0 until grouped.maxOf { it.size }).flatMap { index ->
                grouped.mapNotNull { results -> results.getOrNull(index) }
            }.distinctBy { it.type to it.imdbId }
            SearchResults(
                ordered,
                types.filterIndexed { index, _ -> outcomes[index].isFailure }
            )
        } finally {
            // Runs in finally, so the threads are released even when the error above is thrown.
            pool.shutdownNow()
        }
    }

    fun popular(type: String, skip: Int = 0): List<MediaItemData> {
        requireType(type)
        require(skip >= 0) { "The catalog offset cannot be negative." }
        return catalog("$BASE/catalog/$type/top/skip=$skip.json", type)
    }

    fun discover(type: String, genre: String, sort: String, skip: Int = 0): List<MediaItemData> {
        requireType(type)
        require(skip >= 0) { "The catalog offset cannot be negative." }
        // An empty genre means no genre filter; any other value must be in discoverGenres for this
        // type.
        require(genre.isEmpty() || genre in discoverGenres(type)) { "Unknown genre." }
        // For example, genre "Drama" with skip 20 gives the path segment /genre=Drama&skip=20.
        // With no genre and skip 0, the path ends at /top.json or /imdbRating.json.
        val extras = listOfNotNull(
            genre.ifEmpty { null }?.let { "genre=$it" },
            skip.takeIf { it > 0 }?.let { "skip=$it" }
        )
        // Any sort value other than SORT_FEATURED, including SORT_POPULAR, selects the "top"
        // catalog.
        val catalogId = if (sort == SORT_FEATURED) "imdbRating" else "top"
        val path = "$BASE/catalog/$type/$catalogId${extras.joinToString("&").let { if (it.isEmpty()) "" else "/$it" }}.json"
        return catalog(path, type)
    }

    /**
     * The default year is read in UTC at each call, not once.
     */
    fun newReleases(type: String, year: Int = Year.now(ZoneOffset.UTC).value): List<MediaItemData> {
        requireType(type)
        require(year in 1900..2100)
        return catalog("$BASE/catalog/$type/year/genre=$year.json", type)
            .filter { it.year.take(4) == year.toString() }
    }

    fun featured(type: String): List<MediaItemData> {
        requireType(type)
        return catalog("$BASE/catalog/$type/imdbRating.json", type)
    }

    fun homeShelves(): List<HomeShelf> {
        val specs = listOf(
            "New Movies" to "movie",
            "New Shows" to "series",
            "Featured Movies" to "movie",
            "Featured Shows" to "series",
            "Popular Movies" to "movie",
            "Popular Shows" to "series"
        )
        // Six shelves share three threads. Futures are read in submission order, so the result
        // keeps the order of specs.
        val pool = Executors.newFixedThreadPool(3)
        return try {
            specs.mapIndexed { index, (title, type) ->
                pool.submit(Callable {
                    val outcome = runCatching {
                        // The fetch is chosen by position in specs, so reordering specs changes
                        // which method fills each title.
                        when (index) {
                            0, 1 -> newReleases(type)
                            2, 3 -> featured(type)
                            else -> popular(type)
                        }
                    }
                    HomeShelf(title, type, outcome.getOrDefault(emptyList()), outcome.isFailure)
                })
            }.map { it.get() }
        } finally {
            pool.shutdownNow()
        }
    }

    fun search(query: String, type: String): List<MediaItemData> {
        requireType(type)
        // Trims and caps the query at 200 characters before URL-encoding it into the path.
        val cleaned = query.trim().take(200)
        if (cleaned.isEmpty()) return emptyList()
        return catalog("$BASE/catalog/$type/top/search=${Net.encode(cleaned)}.json", type)
    }

    fun details(item: MediaItemData): MediaItemData {
        requireType(item.type)
        require(IMDB_ID.matches(item.imdbId)) { "This title has no supported IMDb identifier." }
        val json = publicJson("$BASE/meta/${item.type}/${item.imdbId}.json")
        val meta = json.optJSONObject("meta") ?: error("Title details are unavailable.")
        // A missing or null type in the response is accepted; only a conflicting value is
        // rejected.
        check(!meta.has("type") || meta.isNull("type") || meta.optString("type") == item.type) {
            "The catalog returned a different media type. Choose the matching movie or TV show."
        }
        val detailed = parseMeta(meta, item.type) ?: error("Title details are unavailable.")
        check(detailed.imdbId == item.imdbId) { "The catalog returned details for a different title. Please try again." }
        // Fetched fields win unless blank, when the listing's value is used. Background is the
        // exception: a listing background already hosted on image.tmdb.org is kept over the
        // fetched one.
        return detailed.copy(
            title = detailed.title.ifBlank { item.title },
            year = detailed.year.ifBlank { item.year },
            poster = detailed.poster.ifBlank { item.poster },
            background = (item.background.takeIf { it.startsWith("https://image.tmdb.org/") }
                ?: detailed.background.ifBlank { item.background }),
            description = detailed.description.ifBlank { item.description },
            genres = detailed.genres.ifEmpty { item.genres },
            runtime = detailed.runtime.ifBlank { item.runtime },
            rating = detailed.rating.ifBlank { item.rating }
        )
    }

    private fun catalog(url: String, type: String): List<MediaItemData> {
        return parseCatalog(publicJson(url), type)
    }

    internal fun parseCatalog(answer: JSONObject, type: String): List<MediaItemData> {
        // A response without a metas array is an error. Non-object entries and entries parseMeta
        // rejects are skipped, and the first entry per imdbId wins.
        val metas = answer.optJSONArray("metas") ?: error("The catalog is temporarily unavailable.")
        return (0 until metas.length()).mapNotNull { index ->
            metas.optJSONObject(index)?.let { parseMeta(it, type) }
        }.distinctBy { it.imdbId }
    }

    private fun parseMeta(meta: JSONObject, type: String): MediaItemData? {
        // Prefers imdb_id and falls back to id; each must fully match IMDB_ID, otherwise the whole
        // entry is dropped.
        val imdbId = meta.optString("imdb_id").takeIf(IMDB_ID::matches)
            ?: meta.optString("id").takeIf(IMDB_ID::matches)
            ?: return null
        val title = meta.optString("name").trim()
        if (title.isBlank()) return null
        val genresJson = meta.optJSONArray("genres")
        val videos = meta.optJSONArray("videos")
        // Episodes are parsed only for series. Season 0 is kept, while a missing season or an
        // episode number below 1 drops the entry. Duplicates keep their first occurrence before
        // sorting by season and then episode.
        val episodes = if (type == "series" && videos != null) {
            (0 until videos.length()).mapNotNull { index ->
                val episode = videos.optJSONObject(index) ?: return@mapNotNull null
                val season = episode.optInt("season", -1)
                val number = episode.optInt("episode", -1)
                if (season < 0 || number < 1) return@mapNotNull null
                EpisodeData(
                    season,
                    number,
                    episode.optString("title").ifBlank { episode.optString("name") }.ifBlank { "Episode $number" },
                    episode.optString("released"),
                    artwork(episode.optString("thumbnail")),
                    episode.optString("overview").ifBlank { episode.optString("description") }.trim().take(600)
                )
            }.distinctBy { it.season to it.episode }
                .sortedWith(compareBy({ it.season }, { it.episode }))
        } else emptyList()
        // The year comes from releaseInfo, falling back to year. Blank genre strings are dropped
        // and artwork URLs are filtered through artwork().
        return MediaItemData(
            imdbId,
            type,
            title,
            meta.optString("releaseInfo").ifBlank { meta.optString("year") },
            artwork(meta.optString("poster")),
            artwork(meta.optString("background")),
            meta.optString("description"),
            genresJson?.let { items -> (0 until items.length()).map { items.optString(it) }.filter(String::isNotBlank) }.orEmpty(),
            meta.optString("runtime"),
            meta.optString("imdbRating"),
            episodes
        )
    }

    private fun requireType(type: String) {
        require(type == "movie" || type == "series") { "Only movies and TV series are supported." }
    }

    // Keeps only https artwork URLs with a host and no user info.
    private fun artwork(value: String): String =
        try {
            // Strings that fail to parse, or that parse without an https scheme, host or with user
            // info, yield "".
            val uri = URI(value)
            value.takeIf {
                uri.scheme.equals("https", ignoreCase = true) &&
                    !uri.host.isNullOrBlank() &&
                    uri.userInfo == null
            } ?: ""
        } catch (_: Exception) {
            ""
        }

    companion object {
        private const val BASE = "https://v3-cinemeta.strem.io"
        /**
         * Used with matches(), so the whole value must be "tt" followed by 5 to 12 digits.
         */
        private val IMDB_ID = Regex("tt[0-9]{5,12}")
        const val SORT_FEATURED = "featured"
        const val SORT_POPULAR = "popular"
        private val GENRES = listOf(
            "Action", "Adventure", "Animation", "Biography", "Comedy", "Crime", "Documentary", "Drama",
            "Family", "Fantasy", "History", "Horror", "Mystery", "Romance", "Sci-Fi", "Sport", "Thriller", "War", "Western"
        )

        /**
         * Series accept three extra genres; discover rejects any genre not returned here for its
         * type.
         */
        fun discoverGenres(type: String): List<String> =
            if (type == "series") GENRES + listOf("Reality-TV", "Talk-Show", "Game-Show") else GENRES
    }
}
