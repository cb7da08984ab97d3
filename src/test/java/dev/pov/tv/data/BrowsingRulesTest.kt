/*
 * Checks rules the browsing screens depend on, using fake fetchers and clocks instead of the
 * network. The rules cover search when one media type fails, which home rows the cache keeps,
 * TMDB's IMDb id lookup and its cache, and episode ordering and future-date checks. Each fake is a
 * lambda or an object passed to the constructor, so the tests choose every response and can count
 * requests.
 */
package dev.pov.tv.data

import dev.pov.tv.EpisodePresentation
import java.io.File
import java.nio.file.Files
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules Home, Search, the TMDB catalogs and the title page rest on. */
@RunWith(RobolectricTestRunner::class)
class BrowsingRulesTest {
    private val movie = MediaItemData("tt0900101", "movie", "Orbit of Small Things")

    @Test
    fun searchNamesTheTypeThatFailedAndFailsOnlyWhenBothDo() {
        val meta = """{"metas":[{"id":"tt0900101","name":"Orbit of Small Things"}]}"""
        // Series requests fail with 503 while movie requests answer, so search keeps the movie and
        // names "series" as unavailable.
        val partial = CatalogApi { url -> if ("/series/" in url) throw ApiException(503, "down") else JSONObject(meta) }.searchAll("orbit")
        assertEquals(listOf("tt0900101"), partial.items.map { it.imdbId })
        assertEquals(listOf("series"), partial.unavailableTypes)
        // When every type fails, searchAll throws instead of returning an empty result.
        assertThrows(IllegalStateException::class.java) { CatalogApi { throw ApiException(503, "down") }.searchAll("orbit") }
    }

    @Test
    fun homeCacheKeepsOnlyCompleteFreshRowsOfTheSameRevision() {
        var now = 1_000_000L
        val file = File(Files.createTempDirectory("home").toFile(), "home.json")
        // The clock lambda lets the test move time by changing now.
        val cache = HomeShelfCache(file) { now }
        val good = CatalogApi.HomeShelf("New Movies", "movie", listOf(movie))
        cache.save("r1", listOf(good, CatalogApi.HomeShelf("Popular Shows", "series", emptyList(), unavailable = true)))
        // A row marked unavailable makes the whole saved set unloadable.
        assertNull(cache.load("r1"))
        cache.save("r1", listOf(good, CatalogApi.HomeShelf("Add-on", "movie", emptyList(), true, "addon:a:movie:top")))
        // The empty Add-on row built with true and an id is left out, but it does not stop the
        // rest from loading.
        assertEquals(listOf("New Movies"), cache.load("r1")!!.map { it.title })
        // A different revision finds nothing.
        assertNull(cache.load("r2"))
        now += HomeShelfCache.MAX_AGE_MS
        // At MAX_AGE_MS after the save, the rows count as stale.
        assertNull(cache.load("r1"))
        now = 0
        // A clock set before the save time also finds nothing.
        assertNull(cache.load("r1"))
        // A changed poster still counts as the same rows; a changed title does not.
        assertTrue(HomeShelfCache.sameRows(listOf(good), listOf(good.copy(items = listOf(movie.copy(poster = "p"))))))
        assertFalse(HomeShelfCache.sameRows(listOf(good), listOf(good.copy(title = "Newer"))))
    }

    @Test
    fun tmdbLeavesOutTitlesWithoutAnImdbIdAndAsksForThemOnce() {
        val asked = mutableListOf<String>()
        val ids = object : TmdbCatalog.IdCache {
            val saved = HashMap<String, String>()
            override fun get(key: String) = saved[key]
            override fun put(values: Map<String, String>) { saved += values }
        }
        val tmdb = TmdbCatalog("key", "US", ids) { url, headers ->
            asked += url
            // The key goes in the api_key query parameter, with no headers.
            assertTrue(headers.isEmpty() && "api_key=key" in url)
            when {
                "/external_ids" in url -> if ("/movie/1/" in url) """{"imdb_id":"tt0900101"}""" else """{"imdb_id":""}"""
                "/tv/popular" in url -> throw ApiException(500, "down")
                else -> """{"results":[{"id":1,"title":"Orbit of Small Things"},{"id":2,"title":"Unknown"}]}"""
            }
        }
        // Id 1 resolves to an IMDb id; id 2 resolves to an empty one and is dropped. The second
        // pass asks again for neither, so only two external_ids requests are made.
        repeat(2) { assertEquals(listOf("tt0900101"), tmdb.discover("movie", "", TmdbCatalog.SORT_POPULAR, 1).map { it.imdbId }) }
        assertEquals(2, asked.count { "/external_ids" in it })
        // A title with no IMDb id is cached as "-", so it is not asked again.
        assertEquals("-", ids.get("movie:2"))
        // The failing TV request marks its shelf unavailable rather than failing homeShelves.
        assertTrue(tmdb.homeShelves().single { it.title == "Popular Shows" }.unavailable)
        // A non-empty second argument of "Talk" makes discover throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { tmdb.discover("movie", "Talk", TmdbCatalog.SORT_POPULAR, 1) }
    }

    @Test
    fun episodesPutSpecialsLastKeepTheChosenSeasonAndMarkPlainFutureDates() {
        val episodes = listOf(EpisodeData(0, 1, "Special"), EpisodeData(2, 1, "Two"), EpisodeData(1, 1, "One"))
        // Season 0 goes after the numbered seasons.
        assertEquals(listOf(1, 2, 0), EpisodePresentation.seasons(episodes))
        assertEquals(2, EpisodePresentation.selectedSeason(episodes, 2))
        // A season that is not present falls back to the first in that order.
        assertEquals(1, EpisodePresentation.selectedSeason(episodes, 5))
        val now = Instant.parse("2026-05-01T12:00:00Z")
        assertTrue(EpisodePresentation.future("2026-05-02", now))
        // A date on the same day is not future, and text that does not parse as a date is not
        // future either.
        assertFalse(EpisodePresentation.future("2026-05-01", now))
        assertFalse(EpisodePresentation.future("soon", now))
    }
}
