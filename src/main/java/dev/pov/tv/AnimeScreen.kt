/*
 * Lists Kitsu anime titles in a grid and fetches the next page when the grid reaches its end.
 * AnimeState, kept under "anime" across redraws, holds the kind, the query, the loaded titles and
 * the next offset. Choosing a kind or searching resets it and redraws, and an empty list starts
 * the first fetch. A title's page fetches its details and related titles together once, then
 * redraws from the stored results. It shows episode groups and shelves of related titles, each of
 * which opens its own page.
 */
package dev.pov.tv

import dev.pov.tv.data.AnimeCatalogApi
import dev.pov.tv.data.AnimeEpisodeCatalog
import dev.pov.tv.data.AnimeRelated
import dev.pov.tv.data.AnimeTitle
import dev.pov.tv.data.EpisodeData
import dev.pov.tv.data.MediaItemData
import dev.pov.tv.data.PlaybackIdentity

/**
 * next is the offset passed to the API; more turns false once a page reports no more.
 */
private class AnimeState {
    val api = AnimeCatalogApi()
    var kind = "series"
    var query = ""
    val items = ArrayList<AnimeTitle>()
    var next = 0
    var more = true
}

/**
 * A linked map keeps the kind buttons in this order; keys are the kinds sent to the API, values
 * their labels.
 */
private val KINDS = linkedMapOf("series" to "Series", "movie" to "Movies", "special" to "Specials and OVAs")

/** Anime: Kitsu's popular titles or a search, by kind, a page more on reaching the end; a title opens its page. */
internal fun MainActivity.animeScreen() {
    val state = keep("anime") { AnimeState() }
    // Clearing the items and setting more to true makes the redraw show Loading and fetch the
    // first page.
    val restart = { kind: String, query: String ->
        state.kind = kind
        state.query = query
        state.items.clear()
        state.next = 0
        state.more = true
        refresh()
    }
    buttons(*KINDS.map { (kind, label) ->
        button((if (kind == state.kind) "● " else "") + label, "anime:$kind") { if (kind != state.kind) restart(kind, state.query) }
    }.toTypedArray(), button("Search anime", "anime:search") {
        // The search dialog opens with the current query and keeps the current kind.
        ask("Search anime", state.query) { query -> restart(state.kind, query) }
    })
    section(if (state.query.isEmpty()) "Popular ${KINDS[state.kind]}" else "${KINDS[state.kind]} matching “${state.query}”")
    // loading belongs to this drawing only; a refresh builds a new closure, so the guard just
    // stops repeated end-of-grid calls while this page is pending.
    var loading = false
    val next = {
        if (!loading && state.more) {
            loading = true
            background({
                if (state.query.isEmpty()) state.api.popular(state.kind, state.next) else state.api.search(state.query, state.kind, state.next)
            }) { page ->
                state.items += page.items.filter { item -> state.items.none { it.kitsuId == item.kitsuId } }
                state.next = page.nextOffset
                state.more = page.hasMore
                refresh()
            }
        }
    }
    if (state.items.isEmpty()) message(if (state.more) "Loading…" else "No anime found.")
    // Cards carry the kitsuId in the imdbId slot, so a click finds its title by matching
    // item.imdbId against kitsuId.
    grid(state.items.map(::card), end = next) { item -> openAnime(state.api, state.items.first { it.kitsuId == item.imdbId }) }
    if (state.items.isEmpty()) next()
}

// An anime title as a card; the Kitsu id stands in the IMDb id's place.
private fun card(title: AnimeTitle) = MediaItemData(title.kitsuId, title.type, title.title, title.year, title.poster, title.background)

// An anime title's page: its episodes by group with the mapping's notice (or its Sources, for a
// film), then its related seasons, films and extras, each opening its own page.
private fun MainActivity.openAnime(api: AnimeCatalogApi, title: AnimeTitle) {
    // loaded lives outside push, so later redraws reuse the fetched results; null means the page
    // is still drawing for the first time.
    var loaded: Pair<Result<AnimeEpisodeCatalog>, Result<AnimeRelated>>? = null
    var group: Int? = null
    push {
        titleHeader(title.title, listOf(title.year, title.subtype, title.genres.drop(1).joinToString(", ")), title.description)
        val (details, related) = loaded ?: run {
            val loading = message("Loading the episodes…")
            // details and related are each wrapped in runCatching, so one failing still lets the
            // other show; onError covers only what escapes both.
            background({ runCatching { api.details(title) } to runCatching { api.related(title) } }, onError = { loading.text = uiErrorMessage(it) }) {
                loaded = it
                refresh()
            }
            return@push
        }
        // A failure that is not an Exception is replaced with a plain Exception before it is
        // shown.
        details.exceptionOrNull()?.let { message(uiErrorMessage(it as? Exception ?: Exception())) }
        details.getOrNull()?.let { catalog ->
            message(catalog.notice)
            val media = catalog.media
            if (title.type == "movie") buttons(button("Sources", "anime:sources") {
                openSources(media, PlaybackIdentity(media.imdbId, "movie", media.title))
            })
            // group holds the chosen season; when it is null or matches no group, the first group
            // is shown, and with no groups nothing is.
            val shown = catalog.groups.firstOrNull { it.season == group } ?: catalog.groups.firstOrNull()
            // Group buttons appear only with two or more groups; the shown one is marked by
            // identity.
            if (catalog.groups.size > 1) buttons(*catalog.groups.map { g ->
                button((if (g === shown) "● " else "") + g.title, "group:${g.season}") { group = g.season; refresh() }
            }.toTypedArray())
            shown?.episodes?.forEach { choice ->
                val identity = choice.identity
                episodeRow(EpisodeData(identity.season, identity.episode, choice.title, choice.released, choice.thumbnail),
                    "Episode ${choice.catalogEpisode}  ${choice.title}  (S${identity.season}E${identity.episode})") {
                    openSources(media, identity)
                }
            }
        }
        related.getOrNull()?.let { parts ->
            listOf("Seasons and story parts" to parts.seasons, "Movies" to parts.movies, "Specials and OVAs" to parts.specials,
                "Other related titles" to parts.otherSeries).forEach { (heading, titles) ->
                val others = titles.filter { it.kitsuId != title.kitsuId }
                if (others.isNotEmpty()) shelf(heading, others.map(::card)) { item -> openAnime(api, others.first { it.kitsuId == item.imdbId }) }
            }
            message(parts.notice)
        }
    }
}
