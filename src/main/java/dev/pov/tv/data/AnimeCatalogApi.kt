/*
 * Fetches anime listings, search results, relation chains and episode catalogs from a JSON:API
 * catalog, and resolves a title to a single IMDb-keyed MediaItemData. Browse and search build a
 * paged query URL. The request goes through fetch, which enforces a shared back-off after 429
 * responses and rewrites HTTP errors as user messages. parsePage and parseTitle then turn records
 * and their "included" side records into AnimeTitle values. resolve and details map one title to
 * exactly one IMDb ID through parseImdbMapping, and details also requires canonicalDetails to
 * agree. Each result kind has its own access-ordered LRU map, locked on that map and aged against
 * CACHE_MILLIS using monotonicMillis; the pages lock also guards unavailableUntil.
 */
package dev.pov.tv.data

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

// Anime catalog backed by Kitsu metadata and the Kitsu-to-IMDb mapping endpoint, with small in-memory caches.
internal class AnimeCatalogApi(
    private val publicJson: (String) -> JSONObject,
    private val lookupId: (String, String, String) -> MediaItemData?,
    private val monotonicMillis: () -> Long = { System.nanoTime() / 1_000_000L },
    private val canonicalDetails: (MediaItemData) -> MediaItemData = CatalogApi()::details,
) {
    // Sends the JSON:API Accept header through Net.json. Its lookupId always returns null, so
    // resolve goes straight to the mapping fetch. The defaults apply for the clock and
    // canonicalDetails.
    constructor() : this(
        { url -> Net.json(url, headers = mapOf("Accept" to "application/vnd.api+json")) },
        { _, _, _ -> null },
    )

    // at is the monotonicMillis value taken when the page was stored; reads compare it against
    // CACHE_MILLIS.
    private data class Cached(val at: Long, val page: AnimePage)
    private data class RelatedPage(val entries: List<Relation>, val hasMore: Boolean)
    private data class Relation(val role: String, val title: AnimeTitle)
    // Monotonic millisecond deadline before which fetch refuses to make requests; 0 means no
    // back-off. It is read and written only while holding the pages lock.
    private var unavailableUntil = 0L
    // accessOrder = true makes every get move the entry to the end, so removeEldestEntry evicts
    // the least recently used URL once a put grows the map past 12. Keys are full request URLs.
    private val pages = object : LinkedHashMap<String, Cached>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Cached>?) = size > 12
    }
    // Keyed by "type:kitsuId", so the movie and series views of one ID are cached separately;
    // holds at most 24 entries.
    private val detailsCache = object :
        LinkedHashMap<String, Pair<Long, AnimeEpisodeCatalog>>(16, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, Pair<Long, AnimeEpisodeCatalog>>?,
        ) = size > 24
    }
    // Keyed by kitsuId alone, because related() does not depend on the title's type.
    private val relatedCache = object :
        LinkedHashMap<String, Pair<Long, AnimeRelated>>(16, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, Pair<Long, AnimeRelated>>?,
        ) = size > 24
    }
    // Entries carry no timestamp, so a resolved mapping stays until LRU eviction beyond 128
    // entries rather than expiring with age.
    private val resolved = object : LinkedHashMap<String, MediaItemData>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MediaItemData>?) = size > 128
    }
    // Caches one relationship page per Kitsu ID so overlapping chains walked by related() reuse
    // fetches.
    private val relationshipPages = object :
        LinkedHashMap<String, Pair<Long, RelatedPage>>(24, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, Pair<Long, RelatedPage>>?,
        ) = size > 24
    }
    // Preference order for image sizes; image() takes the first size whose URL passes its https
    // check.
    private val POSTER_SIZES = listOf("large", "medium", "original", "small")
    private val COVER_SIZES = listOf("small", "large", "medium", "original")

    // An empty query makes browse sort by popularityRank instead of filtering by text; browse
    // validates type and skip.
    fun popular(type: String = "series", skip: Int = 0): AnimePage = browse(type, skip, "")

    // The query is trimmed and capped at 200 characters. A blank result returns an empty page with
    // no request, hasMore false and the offset unchanged.
    fun search(query: String, type: String = "series", skip: Int = 0): AnimePage {
        validateType(type)
        require(skip in 0..100_000) { "The anime catalog offset is invalid." }
        val clean = query.trim().take(200)
        return if (clean.isBlank()) AnimePage(emptyList(), false, skip) else browse(type, skip, clean)
    }

    // The URL doubles as the cache key, and linkedMapOf keeps insertion order, so equal inputs
    // always produce the same key. For example, popular("movie", 20) yields limit 20, offset 20,
    // the include list, sort=popularityRank and filter[subtype]=movie, each part encoded. Type
    // "all" adds no subtype filter.
    private fun browse(type: String, skip: Int, query: String): AnimePage {
        validateType(type)
        require(skip in 0..100_000) { "The anime catalog offset is invalid." }
        val parameters = linkedMapOf(
            "page[limit]" to PAGE_SIZE.toString(),
            "page[offset]" to skip.toString(),
            "include" to "mappings,categories",
        )
        if (query.isBlank()) parameters["sort"] = "popularityRank" else parameters["filter[text]"] = query
        when (type) {
            "movie" -> parameters["filter[subtype]"] = "movie"
            "series" -> parameters["filter[subtype]"] = "TV,ONA"
            "special" -> parameters["filter[subtype]"] = "OVA,special"
        }
        val url = "$BASE/anime?" + parameters.entries.joinToString("&") {
            Net.encode(it.key) + "=" + Net.encode(it.value)
        }
        // The lock covers only the lookup; the fetch runs unlocked, so two concurrent misses for
        // one URL both fetch, and the later store wins.
        synchronized(pages) {
            pages[url]?.takeIf { monotonicMillis() - it.at < CACHE_MILLIS }?.let { return it.page }
        }
        // parsePage drops records whose category does not match type, while the next offset still
        // advances by the raw record count.
        val page = parsePage(fetch(url), skip, type)
        synchronized(pages) { pages[url] = Cached(monotonicMillis(), page) }
        return page
    }

    @Throws(ApiException::class)
    fun resolve(title: AnimeTitle): MediaItemData {
        // Only movie and series titles with a numeric Kitsu ID can be resolved.
        require(title.kitsuId.matches(NUMERIC_ID)) { "This anime has no supported catalog identifier." }
        require(title.type == "movie" || title.type == "series") {
            "This anime format is not supported for playback."
        }
        val cacheKey = "${title.type}:${title.kitsuId}"
        // The non-local return leaves resolve with the cached item once the lock is released.
        synchronized(resolved) { resolved[cacheKey] }?.let { return it }

        // Try the title's own Trakt and TVDB mappings first; a failed lookup (other than rate limiting)
        // or an answer of another type falls back to the Kitsu mapping.
        for ((source, value) in listOf("trakt" to title.traktId, "tvdb" to title.tvdbId)) {
            if (!value.matches(NUMERIC_ID)) continue
            val upstream = try {
                lookupId(source, value, title.type)
            } catch (error: ApiException) {
                // A rate-limit error is rethrown so the caller sees the wait time instead of
                // another request being made.
                if (error.code == 429) throw error
                null
            }
            // The upstream match keeps its own metadata but takes the Kitsu artwork, and genres
            // merge with "Anime" first. For example, [Anime, Action] plus [Action, Drama] gives
            // [Anime, Action, Drama].
            if (upstream != null && upstream.type == title.type && upstream.imdbId.matches(IMDB_ID)) {
                return upstream.copy(
                    poster = title.poster,
                    background = title.background,
                    genres = (listOf("Anime") + title.genres + upstream.genres).distinct(),
                ).also { synchronized(resolved) { resolved[cacheKey] = it } }
            }
        }

        // parseImdbMapping throws on any mismatch or ambiguity, so a failed mapping is never
        // stored in resolved.
        val mapped = parseImdbMapping(
            fetch("$MAPPING_BASE/meta/${title.type}/kitsu:${title.kitsuId}.json"),
            title,
        )
        synchronized(resolved) { resolved[cacheKey] = mapped }
        return mapped
    }

    // Returns a still-fresh cached episode catalog without any network lookup.
    fun cachedDetails(title: AnimeTitle): AnimeEpisodeCatalog? = synchronized(detailsCache) {
        detailsCache["${title.type}:${title.kitsuId}"]
            ?.takeIf { monotonicMillis() - it.first < CACHE_MILLIS }
            ?.second
    }

    // Episodes come from the Kitsu mapping payload; the canonical details must agree with the mapped
    // IMDb ID and type before any episode is exposed.
    fun details(title: AnimeTitle): AnimeEpisodeCatalog {
        // The cache is consulted before validation, so a cached catalog is returned without
        // re-checking the title.
        cachedDetails(title)?.let { return it }
        require(title.kitsuId.matches(NUMERIC_ID)) { "This anime has no supported catalog identifier." }
        require(title.type == "movie" || title.type == "series") { "This anime format is not supported for playback." }
        // One payload serves both the IMDb mapping and the episode parse, so both read the same
        // data.
        val payload = fetch("$MAPPING_BASE/meta/${title.type}/kitsu:${title.kitsuId}.json")
        val mapped = parseImdbMapping(payload, title)
        val canonical = canonicalDetails(mapped)
        // A disagreement throws IllegalStateException rather than ApiException, and nothing is
        // cached.
        check(canonical.type == mapped.type && canonical.imdbId == mapped.imdbId) {
            "The anime details returned a different movie or show. No episode has been selected."
        }
        return AnimeEpisodeCatalogParser.parse(payload, title, canonical).also {
            // The catalog is stored only after parsing succeeds.
            synchronized(detailsCache) { detailsCache["${title.type}:${title.kitsuId}"] = monotonicMillis() to it }
        }
    }

    // Walks Kitsu's prequel/sequel chain (up to 12 titles) and groups the related titles into seasons,
    // movies, specials and others.
    @Throws(ApiException::class)
    fun related(title: AnimeTitle): AnimeRelated {
        require(title.kitsuId.matches(NUMERIC_ID)) { "This anime has no supported catalog identifier." }
        // The non-local return inside let exits related() with the fresh cached result.
        synchronized(relatedCache) {
            relatedCache[title.kitsuId]
                ?.takeIf { monotonicMillis() - it.first < CACHE_MILLIS }
                ?.let { return it.second }
        }
        // Breadth-first walk: visited counts fetched relationship pages and caps them at 12, and
        // queue holds titles still to expand.
        val visited = mutableSetOf<String>()
        val queue = ArrayDeque<AnimeTitle>().apply { add(title) }
        val seasons = linkedMapOf<String, AnimeTitle>()
        val movies = linkedMapOf<String, AnimeTitle>()
        val specials = linkedMapOf<String, AnimeTitle>()
        val other = linkedMapOf<String, AnimeTitle>()
        // The starting title goes into the bucket for its own category.
        when (title.category) {
            "movie" -> movies[title.kitsuId] = title
            "special" -> specials[title.kitsuId] = title
            else -> seasons[title.kitsuId] = title
        }
        var hasMore = false

        while (queue.isNotEmpty() && visited.size < 12) {
            val current = queue.removeFirst()
            // A title queued twice before being expanded is fetched only once.
            if (!visited.add(current.kitsuId)) continue
            val page = relationshipPage(current.kitsuId)
            // Any truncated page (more than 20 relations) marks the whole result as limited.
            hasMore = hasMore || page.hasMore
            for (entry in page.entries) {
                val item = entry.title.copy(relationRole = entry.role)
                // Branch order matters: a movie goes to movies even as a prequel or sequel. Only
                // prequel or sequel series are queued, so the walk follows only the series chain.
                when {
                    item.category == "movie" -> movies[item.kitsuId] = item
                    entry.role in setOf("prequel", "sequel") && item.type == "series" -> {
                        seasons[item.kitsuId] = item
                        // The queue check keeps the same title from being enqueued more than once.
                        if (item.kitsuId !in visited && queue.none { it.kitsuId == item.kitsuId }) {
                            queue.add(item)
                        }
                    }
                    item.category == "special" -> specials[item.kitsuId] = item
                    else -> other[item.kitsuId] = item
                }
            }
        }
        // Titles still queued when the 12-page cap is reached also mean the chain was cut short.
        hasMore = hasMore || queue.isNotEmpty()
        // Sorts by ISO start date, then year, with "9999" placing undated titles last. Ties fall
        // back to numeric Kitsu ID, and non-numeric IDs go last. Strings compare lexically, so
        // "2019-04-06" precedes "2020", and a bare "2019" precedes "2019-04-06".
        val order = compareBy<AnimeTitle>({
            it.startDate.ifBlank { it.year.ifBlank { "9999" } }
        }, { it.kitsuId.toLongOrNull() ?: Long.MAX_VALUE })
        val sortedSeasons = seasons.values.sortedWith(order)
        val seasonIds = seasons.keys
        val sortedMovies = movies.values.sortedWith(order)
        // The same ID can land in several buckets across different relation records, so seasons
        // take precedence over specials and other; movies are not filtered.
        val sortedSpecials = specials.values.filterNot { it.kitsuId in seasonIds }.sortedWith(order)
        val sortedOther = other.values.filterNot { it.kitsuId in seasonIds }.sortedWith(order)
        val message = if (hasMore) {
            "Catalog-linked titles are shown. This large relationship chain has been limited; " +
                "additional related titles may be available in search."
        } else {
            "Catalog-linked seasons and story parts, movies, and extras are listed separately."
        }
        // The message tells the user whether the list is complete or was limited by the walk.
        val related = AnimeRelated(sortedSeasons, sortedMovies, sortedSpecials, sortedOther, hasMore, message)
        synchronized(relatedCache) { relatedCache[title.kitsuId] = monotonicMillis() to related }
        return related
    }

    @Throws(ApiException::class)
    private fun relationshipPage(id: String): RelatedPage {
        synchronized(relationshipPages) {
            relationshipPages[id]
                ?.takeIf { monotonicMillis() - it.first < CACHE_MILLIS }
                ?.let { return it.second }
        }
        // The brackets are pre-encoded; at most 20 relationships are requested per title, with
        // destination records included.
        val root = fetch(
            "$BASE/anime/$id/media-relationships?include=destination&page%5Blimit%5D=20"
        )
        // A response without a data array is treated as unusable rather than as an empty relation
        // list.
        val relationships = root.optJSONArray("data")
            ?: throw ApiException(0, "Related anime titles are currently unavailable.")
        val included = root.optJSONArray("included") ?: JSONArray()
        val metadata = mutableMapOf<Pair<String, String>, JSONObject>()
        // Destinations are indexed by (type, id); a duplicate pair rejects the whole page, so a
        // reference can never match two records.
        for (index in 0 until included.length()) {
            val item = included.optJSONObject(index) ?: continue
            val previous = metadata.put(item.str("type") to item.str("id"), item)
            if (previous != null) throw ApiException(0, "Related anime metadata is ambiguous.")
        }
        val entries = mutableListOf<Relation>()
        for (index in 0 until minOf(relationships.length(), 20)) {
            val record = relationships.optJSONObject(index) ?: continue
            // Skips records that are not relationships, roles outside RELATION_ROLES, non-anime
            // destinations and destinations missing from included.
            if (record.str("type") != "mediaRelationships") continue
            val role = record.optJSONObject("attributes")?.str("role").orEmpty()
            if (role !in RELATION_ROLES) continue
            val destination = record.optJSONObject("relationships")
                ?.optJSONObject("destination")
                ?.optJSONObject("data")
            if (destination?.str("type") != "anime") continue
            val destinationMetadata = metadata["anime" to destination.str("id")] ?: continue
            // parseTitle gets an empty included map, so related titles carry no mappings or
            // categories. Their traktId and tvdbId are empty, and their genres are just "Anime".
            parseTitle(destinationMetadata, emptyMap())?.let { entries.add(Relation(role, it)) }
        }
        val nextLink = root.optJSONObject("links")?.opt("next")
        // More relations exist only when links.next is a non-blank string.
        val hasMore = nextLink is String && nextLink.isNotBlank()
        val page = RelatedPage(entries, hasMore)
        synchronized(relationshipPages) { relationshipPages[id] = monotonicMillis() to page }
        return page
    }

    private fun fetch(url: String): JSONObject {
        // now is taken once and used both for the back-off check and for setting a new deadline.
        val now = monotonicMillis()
        // Remaining wait in milliseconds, rounded up to whole seconds for retryAfterSeconds. For
        // example, 1,500 ms left gives (1500 + 999) / 1000 = 2 seconds, capped at one day.
        synchronized(pages) { unavailableUntil - now }.takeIf { it > 0L }?.let {
            throw ApiException(
                429,
                "The anime catalog is busy. Please wait before trying again.",
                retryAfterSeconds = ((it + 999L) / 1000L).coerceAtMost(86_400L).toInt(),
            )
        }
        // Only ApiException is translated; other exceptions from publicJson propagate unchanged.
        return try {
            publicJson(url)
        } catch (error: ApiException) {
            when (error.code) {
                429 -> {
                    // The server's retry hint is clamped to 30–86,400 seconds. A hint of 5 becomes
                    // a 30-second block on every fetch made by this instance.
                    val retry = error.retryAfterSeconds.coerceAtLeast(30).coerceAtMost(86_400)
                    synchronized(pages) { unavailableUntil = now + retry * 1_000L }
                    throw ApiException(
                        429,
                        "The anime catalog is busy. Please wait before trying again.",
                        retryAfterSeconds = retry,
                    )
                }
                404 -> throw ApiException(
                    404,
                    "This anime's metadata is currently unavailable. Try searching for the title in Movies or TV shows.",
                )
                401, 403 -> throw ApiException(
                    error.code,
                    "The anime catalog could not be accessed. Please try again later.",
                )
                in 500..599 -> throw ApiException(
                    error.code,
                    "The anime catalog is temporarily unavailable. Please try again later.",
                )
                else -> throw error
            }
        }
    }

    // type defaults to "all", which keeps every parsable record.
    internal fun parsePage(payload: JSONObject, skip: Int = 0, type: String = "all"): AnimePage {
        validateType(type)
        val data = payload.optJSONArray("data")
            ?: throw ApiException(0, "The anime catalog returned an unreadable response.")
        val rawIncluded = payload.optJSONArray("included") ?: JSONArray()
        val included = mutableMapOf<Pair<String, String>, JSONObject>()
        for (index in 0 until rawIncluded.length()) {
            val record = rawIncluded.optJSONObject(index) ?: continue
            val key = record.optString("type") to record.optString("id")
            // A repeated (type, id) in included rejects the response, so each relationship
            // reference resolves to at most one record.
            if (key in included) throw ApiException(0, "The anime catalog returned ambiguous metadata.")
            included[key] = record
        }
        // Reads at most PAGE_SIZE records and silently drops those that parseTitle rejects.
        val parsed = (0 until minOf(data.length(), PAGE_SIZE)).mapNotNull { index ->
            data.optJSONObject(index)?.let { parseTitle(it, included) }
        }.filter { type == "all" || it.category == type }
        // Duplicate Kitsu IDs keep their first occurrence.
        val distinct = parsed.distinctBy { it.kitsuId }
        // Counts raw records, not kept titles. For example, with skip 40, 20 raw records and 15
        // kept, the next offset is 60.
        val rawLength = data.length().coerceAtMost(PAGE_SIZE)
        val hasNext = payload.optJSONObject("links")?.opt("next")
            .let { it is String && it.isNotBlank() }
        // A next page is offered only if this page was non-empty, a next link exists and the new
        // offset stays within the 100,000 limit that browse accepts.
        return AnimePage(distinct, rawLength > 0 && hasNext && skip + rawLength <= 100_000, skip + rawLength)
    }

    private fun parseTitle(record: JSONObject, included: Map<Pair<String, String>, JSONObject>): AnimeTitle? {
        // Returns null for non-anime records, non-numeric IDs, missing attributes, NSFW or R18
        // (any case) titles, and unlisted subtypes.
        if (record.optString("type") != "anime") return null
        val id = record.str("id").takeIf { it.matches(NUMERIC_ID) } ?: return null
        val attributes = record.optJSONObject("attributes") ?: return null
        if (attributes.optBoolean("nsfw") || attributes.str("ageRating").equals("R18", true)) return null
        // TV, ONA, OVA and special all map to "series"; subtypes such as music are rejected.
        val category = when (attributes.str("subtype").lowercase()) {
            "movie" -> "movie"
            "tv", "ona", "ova", "special" -> "series"
            else -> return null
        }
        val names = attributes.optJSONObject("titles") ?: JSONObject()
        // Takes the first non-blank name in English, US English, canonical, romanized and Japanese
        // order, capped at 300 characters.
        val title = listOf(
            names.str("en"),
            names.str("en_us"),
            attributes.str("canonicalTitle"),
            names.str("en_jp"),
            names.str("ja_jp"),
        ).firstOrNull { it.isNotBlank() }?.take(300) ?: return null
        val mappings = record.relationship("mappings", included).mapNotNull { it.optJSONObject("attributes") }
        // TVDB IDs are only kept for series; the `thetvdb/series` mapping and the `thetvdb` `id/season`
        // mapping must agree when both are present.
        val tvdb = if (category == "series") mappings.uniqueId("thetvdb/series") else ""
        // Takes the series part of season mappings such as "100/2" → "100", and keeps it only if
        // there is exactly one distinct value.
        val tvdbSeason = if (category == "series") mappings
            .filter { it.str("externalSite") == "thetvdb" }
            .mapNotNull { mapping ->
                mapping.str("externalId")
                    .takeIf { it.matches(Regex("[1-9][0-9]{0,14}/[0-9]{1,5}")) }
                    ?.substringBefore('/')
            }.distinct().singleOrNull().orEmpty() else ""
        // Conflicting IDs clear the TVDB ID. For example, "100" with "100/2" gives "100"; "100"
        // with "200/1" gives ""; a single source is used as is.
        val tvdbId = if (tvdb.isNotBlank() && tvdbSeason.isNotBlank() && tvdb != tvdbSeason) "" else tvdb.ifBlank { tvdbSeason }
        return AnimeTitle(
            kitsuId = id,
            title = title,
            type = category,
            year = attributes.str("startDate").take(4).takeIf { it.matches(Regex("[12][0-9]{3}")) }.orEmpty(),
            poster = image(attributes.optJSONObject("posterImage")),
            background = image(attributes.optJSONObject("coverImage"), COVER_SIZES),
            description = kitsuSynopsis(
                attributes.str("description").ifBlank { attributes.str("synopsis") },
            ).take(12_000),
            subtype = attributes.str("subtype"),
            genres = listOf("Anime") + record.relationship("categories", included)
                .mapNotNull { it.optJSONObject("attributes") }
                .map { it.str("title") }
                .filter { it.isNotBlank() }
                .distinct()
                .take(8),
            traktId = mappings.uniqueId("trakt"),
            tvdbId = tvdbId,
            startDate = attributes.str("startDate").takeIf { it.matches(Regex("[12][0-9]{3}-[0-9]{2}-[0-9]{2}")) }.orEmpty(),
        )
    }

    // Returns "" unless exactly one distinct numeric external ID exists for the site; zero or
    // conflicting IDs both count as none.
    private fun List<JSONObject>.uniqueId(site: String): String =
        filter { it.str("externalSite") == site }
            .map { it.str("externalId") }
            .filter { it.matches(NUMERIC_ID) }
            .distinct()
            .singleOrNull()
            .orEmpty()

    // Maps a Kitsu title to exactly one IMDb ID from the mapping payload; anything else is unmapped.
    internal fun parseImdbMapping(payload: JSONObject, title: AnimeTitle): MediaItemData {
        // Every failed check calls unmapped(), so the result is either one IMDb ID or an
        // ApiException.
        val meta = payload.optJSONObject("meta") ?: unmapped()
        // The meta object must describe exactly this Kitsu title and type.
        if (meta.str("id") != "kitsu:${title.kitsuId}" || meta.str("kitsu_id") != title.kitsuId
            || meta.str("type") != title.type
        ) unmapped()
        // The subtype check applies only when both sides are non-blank, and the comparison ignores
        // case.
        if (meta.str("animeType").isNotBlank() && title.subtype.isNotBlank() &&
            !meta.str("animeType").equals(title.subtype, ignoreCase = true)
        ) unmapped()

        // Any non-blank value that is not an IMDb ID aborts the mapping; the set collapses
        // repeated IDs.
        val imdbIds = linkedSetOf<String>()
        fun collect(value: String) {
            if (value.isBlank()) return
            if (!value.matches(IMDB_ID)) unmapped()
            imdbIds.add(value)
        }
        collect(meta.str("imdb_id"))
        val videos = meta.optJSONArray("videos") ?: JSONArray()
        for (index in 0 until videos.length()) {
            val episode = videos.optJSONObject(index) ?: continue
            val videoId = episode.str("id")
            // Every video must belong to this Kitsu title.
            if (videoId != "kitsu:${title.kitsuId}" &&
                !videoId.startsWith("kitsu:${title.kitsuId}:")
            ) unmapped()
            collect(episode.str("imdb_id"))
        }
        // For example, tt0000001 in meta with the same ID on every episode maps; one episode
        // naming another ID makes the set size 2 and aborts.
        val imdbId = imdbIds.singleOrNull() ?: unmapped()

        // Only the IMDb ID comes from the payload; every other field is taken from the Kitsu
        // title.
        return MediaItemData(
            imdbId = imdbId,
            type = title.type,
            title = title.title,
            year = title.year,
            poster = title.poster,
            background = title.background,
            description = title.description,
            genres = title.genres,
        )
    }

    // Resolves a relationship's references through the included index. References whose type
    // differs from the relationship name, or that have no included record, are dropped.
    private fun JSONObject.relationship(name: String, included: Map<Pair<String, String>, JSONObject>): List<JSONObject> {
        val data = optJSONObject("relationships")?.optJSONObject(name)?.optJSONArray("data") ?: return emptyList()
        return (0 until data.length()).mapNotNull { index ->
            val reference = data.optJSONObject(index) ?: return@mapNotNull null
            if (reference.str("type") != name) return@mapNotNull null
            included[reference.str("type") to reference.str("id")]
        }
    }

    // A null images object gives "" for every size; the empty URI has no scheme and is rejected,
    // so the result is "". Malformed URIs are caught by runCatching.
    private fun image(images: JSONObject?, sizes: List<String> = POSTER_SIZES): String =
        sizes.map { images.str(it) }.firstOrNull { candidate ->
            runCatching {
                val uri = URI(candidate)
                "https".equals(uri.scheme, true) && !uri.host.isNullOrBlank() && uri.userInfo == null
            }.getOrDefault(false)
        }.orEmpty()

    // Non-string values such as numbers or JSON null yield "", as does a null receiver.
    private fun JSONObject?.str(key: String): String = (this?.opt(key) as? String)?.trim().orEmpty()
    private fun validateType(type: String) {
        require(type in setOf("all", "movie", "series", "special")) {
            "Choose anime series, movies, or specials and OVAs."
        }
    }

    // Returning Nothing lets this be used after ?: and as a standalone statement.
    private fun unmapped(): Nothing = throw ApiException(
        0,
        "This anime does not have one unambiguous IMDb match. Search for its title in Movies or TV shows " +
            "and choose the matching title. No episode has been guessed.",
    )

    companion object {
        const val BASE = "https://kitsu.app/api/edge"
        const val MAPPING_BASE = "https://anime-kitsu.strem.fun"
        const val PAGE_SIZE = 20
        // Ten minutes, applied to every cache except resolved.
        const val CACHE_MILLIS = 10 * 60 * 1000L
        // No leading zero and at most 15 digits, so every accepted ID fits in a Long for the sort
        // in related().
        val NUMERIC_ID = Regex("[1-9][0-9]{0,14}")
        val IMDB_ID = Regex("tt[0-9]{5,12}")
        // Relation roles that relationshipPage keeps; all other roles are ignored.
        val RELATION_ROLES = setOf(
            "prequel",
            "sequel",
            "summary",
            "side_story",
            "alternative_version",
            "spinoff",
            "other",
            "character",
            "full_story",
            "parent_story",
        )

        // Matches a whole trimmed line that is only a bracketed credit, such as "(Written by
        // Staff)", with an optional trailing period.
        private val CREDIT_LINE = Regex(
            "[(\\[]\\s*(source|written by|taken from)\\b[^)\\]]*[)\\]]\\.?",
            RegexOption.IGNORE_CASE,
        )
        // Matches the same credit form only at the very end of the text, including surrounding
        // whitespace.
        private val TRAILING_CREDIT = Regex(
            "\\s*[(\\[]\\s*(source|written by|taken from)\\b[^)\\]]*[)\\]]\\.?\\s*$",
            RegexOption.IGNORE_CASE,
        )

        // Drops lines that are only a bracketed source credit and a trailing credit block, then collapses
        // the blank lines left behind.
        fun kitsuSynopsis(value: String): String {
            // For example, "Story.\n\n(Written by Staff)" drops the last line, leaving "Story.\n",
            // which trims to "Story.".
            val withoutStandaloneCredits = value.lines().filterNot { CREDIT_LINE.matches(it.trim()) }.joinToString("\n")
            return withoutStandaloneCredits
                .replace(TRAILING_CREDIT, "")
                .replace(Regex("\n{3,}"), "\n\n")
                .trim()
        }
    }
}
