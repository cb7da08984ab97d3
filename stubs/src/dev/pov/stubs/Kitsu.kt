// Stand-in for Kitsu (kitsu.app, the anime catalog's JSON:API: the anime listing with subtype,
// text and paging filters, their categories, and media relationships) and for the Kitsu mapping
// add-on (anime-kitsu.strem.fun: a Kitsu entry's IMDb id and its episodes' IMDb season and
// episode), both computed from the Kitsu entries of StubData's titles.
package dev.pov.stubs

import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** A Kitsu entry with the title it belongs to. */
data class KitsuEntry(val title: StubTitle, val part: StubKitsu) {
    val id get() = part.id
    val name get() = part.name ?: title.name
    val episodes get() = if (title.type == "movie") emptyList() else title.episodes.filter { it.season == part.season }
    val startDate: LocalDate get() = episodes.minOfOrNull { it.released } ?: LocalDate.of(title.year, 1, 1)
    val tv get() = part.subtype == "TV"
    // An OVA or special is a side story of its series' first season unless it names its parent.
    val parent: String? get() = part.parent ?: if (!tv) title.kitsu.firstOrNull { it.season == 1 }?.id else null
}

object Kitsu : StubService {
    private val entries: List<KitsuEntry> by lazy { StubData.anime.flatMap { t -> t.kitsu.map { KitsuEntry(t, it) } }
        .sortedWith(compareBy({ it.title.popularity }, { it.part.season })) }
    private val relationsPath = Regex("/api/edge/anime/([0-9]+)/media-relationships")

    override fun handle(request: StubRequest): StubResponse? {
        if (request.path == "/api/edge/anime") return jsonResponse(listing(request.query))
        relationsPath.matchEntire(request.path)?.let { match ->
            val entry = entries.find { it.id == match.groupValues[1] } ?: return errorResponse(404, "not found")
            return jsonResponse(relations(entry, request.query["page[limit]"]?.toIntOrNull() ?: 10))
        }
        return null
    }

    private fun listing(query: Map<String, String>): JsonObject {
        var found = entries
        query["filter[subtype]"]?.let { kinds -> found = found.filter { e -> kinds.split(',').any { it.equals(e.part.subtype, true) } } }
        query["filter[text]"]?.let { text -> found = found.filter { Cinemeta.matches(it.name, text) } }
        val limit = query["page[limit]"]?.toIntOrNull()?.coerceIn(1, 20) ?: 10
        val offset = query["page[offset]"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val page = found.drop(offset).take(limit)
        val categories = page.flatMap { it.title.genres }.distinct()
        return buildJsonObject {
            putJsonArray("data") { page.forEach { add(record(it, categories)) } }
            putJsonArray("included") {
                if (query["include"].orEmpty().split(',').contains("categories")) categories.forEach { genre ->
                    addJsonObject { put("type", "categories"); put("id", category(genre)); putJsonObject("attributes") { put("title", genre) } }
                }
            }
            // Only a next link is written, and only when more entries remain. Real Kitsu listings
            // also carry first and last links.
            putJsonObject("links") { if (offset + limit < found.size) put("next", "https://kitsu.app/api/edge/anime?page%5Boffset%5D=${offset + limit}") }
        }
    }

    private fun record(entry: KitsuEntry, categories: List<String>? = null): JsonObject = buildJsonObject {
        put("id", entry.id)
        put("type", "anime")
        putJsonObject("attributes") {
            put("canonicalTitle", entry.name)
            putJsonObject("titles") { put("en", entry.name) }
            put("subtype", entry.part.subtype)
            put("startDate", entry.startDate.toString())
            put("synopsis", entry.episodes.singleOrNull()?.overview ?: entry.title.description)
            // Every entry gets ageRating PG and nsfw false here, while real Kitsu reports each
            // anime's own rating.
            put("ageRating", "PG")
            put("nsfw", false)
            put("popularityRank", entries.indexOf(entry) + 1)
            putJsonObject("posterImage") { put("large", StubData.imageUrl(entry.title.poster)) }
            putJsonObject("coverImage") { put("large", StubData.imageUrl(entry.title.background)) }
        }
        if (categories != null) putJsonObject("relationships") {
            putJsonObject("categories") { putJsonArray("data") {
                entry.title.genres.forEach { addJsonObject { put("type", "categories"); put("id", category(it)) } }
            } }
        }
    }

    // Seasons of one series follow each other; an OVA, special or film is a side story of its parent.
    private fun relations(entry: KitsuEntry, limit: Int): JsonObject {
        val related = entries.mapNotNull { other ->
            when {
                other == entry -> null
                other.title === entry.title && entry.tv && other.tv && other.part.season == entry.part.season - 1 -> "prequel" to other
                other.title === entry.title && entry.tv && other.tv && other.part.season == entry.part.season + 1 -> "sequel" to other
                other.parent == entry.id -> "side_story" to other
                entry.parent == other.id -> "parent_story" to other
                else -> null
            }
        }
        return buildJsonObject {
            putJsonArray("data") {
                related.take(limit).forEachIndexed { index, (role, other) -> addJsonObject {
                    put("id", "${entry.id}$index")
                    put("type", "mediaRelationships")
                    putJsonObject("attributes") { put("role", role) }
                    putJsonObject("relationships") { putJsonObject("destination") { putJsonObject("data") {
                        put("type", "anime"); put("id", other.id)
                    } } }
                } }
            }
            putJsonArray("included") { related.take(limit).forEach { add(record(it.second)) } }
            putJsonObject("links") {}
        }
    }

    private fun category(genre: String) = genre.lowercase().replace(Regex("[^a-z0-9]+"), "-")

    /** The mapping add-on's meta for "kitsu:<id>": the entry's IMDb id and its episodes' IMDb numbers. */
    val mapping = StubService { request ->
        val match = Regex("/meta/(movie|series)/kitsu(?::|%3A)([0-9]+)\\.json").matchEntire(request.path) ?: return@StubService null
        val entry = entries.find { it.id == match.groupValues[2] && it.title.type == match.groupValues[1] }
            ?: return@StubService errorResponse(404, "not found")
        jsonResponse(buildJsonObject { putJsonObject("meta") {
            put("id", "kitsu:${entry.id}")
            put("kitsu_id", entry.id)
            put("type", entry.title.type)
            put("animeType", entry.part.subtype)
            put("name", entry.name)
            put("imdb_id", entry.title.imdbId)
            putJsonArray("videos") {
                entry.episodes.sortedBy { it.episode }.forEachIndexed { index, episode -> addJsonObject {
                    put("id", "kitsu:${entry.id}:${index + 1}")
                    put("episode", index + 1)
                    put("imdb_id", entry.title.imdbId)
                    put("imdbSeason", episode.season)
                    put("imdbEpisode", episode.episode)
                    put("title", episode.title)
                    put("released", "${episode.released}T00:00:00.000Z")
                    put("thumbnail", StubData.imageUrl(episode.thumbnail))
                } }
            }
        } })
    }
}
