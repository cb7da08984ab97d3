/*
 * Draws the Movies and Shows screens: a grid of titles by genre and sort, fetching the next page
 * when the grid reaches its end. TMDB serves them when a key is stored, otherwise Cinemeta. State
 * kept under "discover" holds the genre, sort, items, pages fetched and a done flag. Choosing a
 * new genre or sort resets it and redraws, and an empty list starts the first fetch.
 */
package dev.pov.tv

import dev.pov.tv.data.CatalogApi
import dev.pov.tv.data.MediaItemData
import dev.pov.tv.data.TmdbCatalog

private class DiscoverState(var sort: String) {
    var genre = ""
    val items = ArrayList<MediaItemData>()
    var pages = 0
    var done = false
}

/** Movies: Cinemeta's (or with a key TMDB's) movies by genre and sort, a page more on reaching the end. */
internal fun MainActivity.moviesScreen() = discoverScreen("movie")

/** Shows: as Movies, for series. */
internal fun MainActivity.showsScreen() = discoverScreen("series")

private fun MainActivity.discoverScreen(type: String) {
    val tmdb = tmdbCatalog()
    val sorts = if (tmdb != null) linkedMapOf(TmdbCatalog.SORT_POPULAR to "Popular", TmdbCatalog.SORT_TOP_RATED to "Top rated",
        TmdbCatalog.SORT_NEWEST to "Newest") else linkedMapOf(CatalogApi.SORT_POPULAR to "Popular", CatalogApi.SORT_FEATURED to "Featured")
    val genres = if (tmdb != null) TmdbCatalog.discoverGenres(type).keys.toList() else CatalogApi.discoverGenres(type)
    // The first sort in the map, Popular, is used when the state is first made.
    val state = keep("discover") { DiscoverState(sorts.keys.first()) }
    // Picking the current genre and sort changes nothing and does not redraw.
    val choose = { genre: String, sort: String ->
        if (genre != state.genre || sort != state.sort) {
            state.genre = genre
            state.sort = sort
            state.items.clear()
            state.pages = 0
            state.done = false
            refresh()
        }
    }
    buttons(button("Genre: ${state.genre.ifEmpty { "All" }}", "discover:genre") {
        // The empty genre stands for All and is listed first.
        pick("Genre", (listOf("") + genres).map { genre ->
            PlayerSheetChoice(genre.ifEmpty { "All" }, genre == state.genre) { choose(genre, state.sort) }
        })
    }, button("Sort: ${sorts[state.sort]}", "discover:sort") {
        pick("Sort", sorts.map { (sort, label) -> PlayerSheetChoice(label, sort == state.sort) { choose(state.genre, sort) } })
    })
    var loading = false
    val next = {
        if (!loading && !state.done) {
            loading = true
            // TMDB is paged by number from 1, while Cinemeta gets the count of items already shown
            // as its offset, e.g. 0 then 100 after a first page of 100.
            val page = state.pages + 1
            background({
                tmdb?.discover(type, state.genre, state.sort, page)
                    ?: CatalogApi().discover(type, state.genre, state.sort, state.items.size)
            }) { found ->
                val fresh = found.filter { item -> state.items.none { it.imdbId == item.imdbId } }
                state.pages = page
                // Paging stops once a page adds nothing new, whether it is empty or only repeats
                // titles already shown.
                state.done = fresh.isEmpty()
                state.items += fresh
                refresh()
            }
        }
    }
    if (state.items.isEmpty()) message(if (state.done) "No ${if (type == "movie") "movies" else "shows"} match." else "Loading…")
    grid(state.items, end = next) { openDetails(it) }
    if (state.items.isEmpty()) next()
}
