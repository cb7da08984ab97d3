/*
 * Fetches movie and TV lists from the TMDB v3 API and returns them as MediaItemData carrying IMDb
 * IDs. Both homeShelves and discover follow the same path. First, results parses a page through
 * json and tags each item with a "movie:id" or "tv:id" reference. Next, references with no cached
 * value are resolved in parallel through imdbId and written to the IdCache in a single put.
 * Finally, only items whose cached value starts with "tt" are kept. Each call creates and shuts
 * down its own thread pool.
 */
package dev.pov.tv.data

import android.content.Context
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject

/**
 * Reads TMDB's public catalogs and maps their results back to IMDb IDs.
 */
class TmdbCatalog internal constructor(
    private val key: String,
    private val region: String,
    private val ids: IdCache,
    private val get: (String, Map<String, String>) -> String = { url, headers -> Net.raw(url, "GET", headers) },
) {

    // Backs the cache with SharedPreferences, so resolved IDs outlive this object.
    constructor(context: Context, key: String, region: String) : this(key, region, PreferenceIdCache(context))

    // Returns the five shelves in the listed order. A shelf whose request or parsing fails comes
    // back empty with unavailable set, instead of failing the whole call.
    fun homeShelves(): List<CatalogApi.HomeShelf> {
        val shelves = listOf(
            Shelf("Trending Movies Today", "movie", "/trending/movie/day"),
            Shelf("Popular Movies", "movie", "/movie/popular"),
            Shelf("Now Playing in Cinemas", "movie", "/movie/now_playing?region=$region"),
            Shelf("Trending Shows Today", "series", "/trending/tv/day"),
            Shelf("Popular Shows", "series", "/tv/popular"),
        )
        // Six threads run all five shelf requests at once and then bound how many external_ids
        // lookups run concurrently.
        val pool = Executors.newFixedThreadPool(6)
        return try {
            // Each task wraps its own runCatching, so get never throws for a shelf failure and
            // loaded holds one Result per shelf at the same index as shelves.
            val loaded = shelves.map { shelf -> pool.submit(Callable { runCatching { results(shelf) } }) }
                .map(Future<Result<List<Pair<String, MediaItemData>>>>::get)
            // References are deduplicated across shelves, so a title that is both trending and
            // popular costs one lookup. Failed shelves contribute no references.
            val missing = loaded.flatMap { it.getOrNull().orEmpty() }.map { it.first }.distinct()
                .filter { ids.get(it) == null }
            // A lookup that throws yields null and is left out of the map, so it is not cached and
            // is retried next call. A "-" answer is cached. The put must complete before the
            // shelves below read ids.get.
            missing.map { ref -> pool.submit(Callable { ref to runCatching { imdbId(ref) }.getOrNull() }) }
                .mapNotNull { future -> future.get().takeIf { it.second != null }?.let { it.first to it.second!! } }
                .toMap().also(ids::put)
            // Items keep TMDB order. Any item whose reference is absent from the cache or cached
            // as "-" is dropped, and the rest are copied with the cached ID.
            shelves.mapIndexed { index, shelf ->
                val value = loaded[index]
                CatalogApi.HomeShelf(
                    title = shelf.title,
                    type = shelf.type,
                    items = value.getOrNull().orEmpty()
                        .mapNotNull { (ref, item) -> ids.get(ref)?.takeIf { it.startsWith("tt") }?.let(item::copy) },
                    unavailable = value.isFailure,
                )
            }
        } finally {
            // shutdownNow interrupts any tasks still running if a get throws midway.
            pool.shutdownNow()
        }
    }

    /** Loads one page of TMDB's discover results, keeping only titles that map to an IMDb ID. */
    fun discover(type: String, genre: String, sort: String, page: Int): List<MediaItemData> {
        val movie = type == "movie"
        // An empty genre means no filter. An unknown name throws rather than returning unfiltered
        // results. Names come from discoverGenres for this type, so "Sci-Fi" is accepted for
        // movies but not for series.
        val genreId = if (genre.isEmpty()) null else discoverGenres(type)[genre] ?: throw IllegalArgumentException("Unknown genre.")
        val dateField = if (movie) "primary_release_date" else "first_air_date"
        // Any sort other than the two constants below falls back to popularity.
        val criteria = when (sort) {
            SORT_TOP_RATED -> {
                // A minimum vote count keeps titles with only a few votes out of the top-rated
                // order.
                val votes = if (movie) 1_000 else 300
                "sort_by=vote_average.desc&vote_count.gte=$votes"
            }
            SORT_NEWEST -> {
                val votes = if (movie) 25 else 10
                // The release date is capped at today in UTC, which excludes titles dated in the
                // future.
                val today = LocalDate.now(ZoneOffset.UTC)
                "sort_by=$dateField.desc&$dateField.lte=$today&vote_count.gte=$votes"
            }
            else -> "sort_by=popularity.desc"
        }
        // The page is clamped to 1..500, so 0 becomes 1 and 900 becomes 500.
        val path = "/discover/${if (movie) "movie" else "tv"}?include_adult=false&page=${page.coerceIn(1, 500)}" +
            "&$criteria" + (genreId?.let { "&with_genres=$it" } ?: "")
        // Unlike homeShelves, a request or parse failure here propagates to the caller.
        val loaded = results(Shelf("", type, path))
        val pool = Executors.newFixedThreadPool(6)
        try {
            loaded.map { it.first }.distinct().filter { ids.get(it) == null }
                .map { ref -> pool.submit(Callable { ref to runCatching { imdbId(ref) }.getOrNull() }) }
                .mapNotNull { future -> future.get().takeIf { it.second != null }?.let { it.first to it.second!! } }
                .toMap().also(ids::put)
        } finally {
            pool.shutdownNow()
        }
        // A page can return fewer than 20 items when some titles have no IMDb ID.
        return loaded.mapNotNull { (ref, item) ->
            ids.get(ref)?.takeIf { it.startsWith("tt") }?.let(item::copy)
        }
    }

    /** Proves the supplied v3/v4 credential can authenticate with TMDB. */
    fun validate() {
        // The response is ignored. The call only matters for whether the request or parsing
        // throws.
        json("/configuration")
    }

    // Reads at most the first 20 results and skips entries without a positive id or a non-blank
    // title. The reference format matches the path that imdbId rebuilds.
    private fun results(shelf: Shelf): List<Pair<String, MediaItemData>> {
        val raw = json(shelf.path).optJSONArray("results") ?: return emptyList()
        val tmdbType = if (shelf.type == "movie") "movie" else "tv"
        return buildList {
            for (i in 0 until minOf(raw.length(), 20)) {
                val item = raw.optJSONObject(i) ?: continue
                val id = item.optLong("id", -1L)
                if (id <= 0) continue
                val title = item.optString(if (shelf.type == "movie") "title" else "name")
                if (title.isBlank()) continue
                // Unknown genre IDs are dropped, and the rest are deduplicated and limited to
                // three.
                val genres = item.optJSONArray("genre_ids")?.let { array ->
                    (0 until array.length()).mapNotNull { GENRES[array.optInt(it)] }
                } ?: emptyList()
                // A rating of 7.456 becomes "7.5". A missing or zero rating becomes "".
                val rating = item.optDouble("vote_average", 0.0)
                add("$tmdbType:$id" to MediaItemData(
                    imdbId = "",
                    type = shelf.type,
                    title = title,
                    year = item.optString(if (shelf.type == "movie") "release_date" else "first_air_date").take(4),
                    poster = image(item.optString("poster_path"), "w342"),
                    background = image(item.optString("backdrop_path"), "w1280"),
                    description = item.optString("overview"),
                    genres = genres.distinct().take(3),
                    rating = if (rating > 0.0) String.format(Locale.US, "%.1f", rating) else "",
                ))
            }
        }
    }

    private fun imdbId(ref: String): String {
        // "tv:1399" splits into "tv" and "1399", which form /tv/1399/external_ids.
        val (type, id) = ref.split(':', limit = 2)
        val value = json("/$type/$id/external_ids").optString("imdb_id")
        // An empty or malformed imdb_id becomes "-", so callers cache a negative result and skip
        // the lookup next time.
        return value.takeIf { it.matches(Regex("tt\\d{5,12}")) } ?: "-"
    }

    private fun json(path: String): JSONObject {
        // Keys with this prefix are sent as a Bearer header. Any other key is appended as the
        // api_key query parameter.
        val bearer = key.startsWith("eyJ")
        // "/movie/now_playing?region=US" gets "&language=en-US", while "/configuration" gets
        // "?language=en-US".
        val separator = if (path.contains('?')) '&' else '?'
        val url = "$BASE$path${separator}language=en-US" + if (bearer) "" else "&api_key=$key"
        val headers = if (bearer) mapOf("Authorization" to "Bearer $key") else emptyMap()
        val body = get(url, headers)
        return try {
            JSONObject(body)
        } catch (_: Exception) {
            // Any parse failure is replaced by an IllegalStateException with a fixed message.
            error("TMDB returned an unreadable response.")
        }
    }

    // Only a TMDB-relative path starting with "/" builds a URL. An empty path yields "".
    private fun image(path: String, size: String) =
        if (path.startsWith('/')) "https://image.tmdb.org/t/p/$size$path" else ""

    private class PreferenceIdCache(context: Context) : IdCache {
        /**
         * Uses the application context, so the cache does not hold on to the passed context.
         */
        private val preferences = context.applicationContext.getSharedPreferences("pov_tmdb_ids", Context.MODE_PRIVATE)
        override fun get(key: String): String? = preferences.getString(key, null)
        override fun put(values: Map<String, String>) {
            if (values.isEmpty()) return
            // All values go through one editor. An empty map returns early, before any editor is
            // created.
            preferences.edit().apply { values.forEach { (key, value) -> putString(key, value) } }.apply()
        }
    }

    // Keys are "movie:id" or "tv:id". The get method returns a "tt" ID, "-" for a title known to
    // have none, or null if the title was never resolved.
    interface IdCache {
        fun get(key: String): String?
        fun put(values: Map<String, String>)
    }

    // Discover pages use an empty title because only type and path are read.
    private data class Shelf(val title: String, val type: String, val path: String)

    companion object {
        private const val BASE = "https://api.themoviedb.org/3"
        /**
         * Passed as the sort argument of discover. Any unrecognized value behaves like
         * SORT_POPULAR.
         */
        const val SORT_POPULAR = "popular"
        const val SORT_TOP_RATED = "top_rated"
        const val SORT_NEWEST = "newest"

        /** Genre names for the TMDB genre IDs of both movies and TV. */
        private val GENRES = mapOf(
            28 to "Action", 12 to "Adventure", 16 to "Animation", 35 to "Comedy", 80 to "Crime",
            99 to "Documentary", 18 to "Drama", 10751 to "Family", 14 to "Fantasy", 36 to "History",
            27 to "Horror", 10402 to "Music", 9648 to "Mystery", 10749 to "Romance",
            878 to "Science Fiction", 10770 to "TV Movie", 53 to "Thriller", 10752 to "War",
            37 to "Western", 10759 to "Action & Adventure", 10762 to "Kids", 10763 to "News",
            10764 to "Reality", 10765 to "Sci-Fi & Fantasy", 10766 to "Soap", 10767 to "Talk",
            10768 to "War & Politics",
        )

        /**
         * Returns names in display order, since linkedMapOf keeps insertion order. Some labels
         * differ from GENRES, for example movie "Sci-Fi" maps to 878, which GENRES names "Science
         * Fiction".
         */
        fun discoverGenres(type: String): Map<String, Int> = if (type == "movie") linkedMapOf(
            "Action" to 28, "Adventure" to 12, "Animation" to 16, "Comedy" to 35,
            "Crime" to 80, "Documentary" to 99, "Drama" to 18, "Family" to 10751,
            "Fantasy" to 14, "History" to 36, "Horror" to 27, "Music" to 10402,
            "Mystery" to 9648, "Romance" to 10749, "Sci-Fi" to 878, "Thriller" to 53,
            "War" to 10752, "Western" to 37,
        ) else linkedMapOf(
            "Action & Adventure" to 10759, "Animation" to 16, "Comedy" to 35, "Crime" to 80,
            "Documentary" to 99, "Drama" to 18, "Family" to 10751, "Kids" to 10762,
            "Mystery" to 9648, "Reality" to 10764, "Sci-Fi & Fantasy" to 10765, "Soap" to 10766,
            "Talk" to 10767, "War & Politics" to 10768, "Western" to 37,
        )
    }
}
