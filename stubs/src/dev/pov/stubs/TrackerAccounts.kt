// Stand-in state shared by the tracker stand-ins (WeTrakr.kt, Simkl.kt): device sign-ins approved
// from the verification page, accounts and their tokens, and per account the plays, resume points,
// watchlist, lists and likes, all in memory, changed by the requests and built on StubData's titles.
package dev.pov.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class Play(val title: StubTitle, val season: Int, val episode: Int, val at: Instant)

class Paused(val id: Long, val title: StubTitle, val season: Int, val episode: Int, var progress: Double, var at: Instant)

class StubList(val id: Long, val name: String, val owner: String, val items: MutableList<StubTitle>)

class Device(val deviceCode: String, val userCode: String, val clientId: String, val expires: Instant) {
    var account: TrackerAccount? = null
    var used = false
}

class TrackerAccount(val name: String, val lists: MutableList<StubList>, val liked: List<StubList>) {
    val plays = mutableListOf<Play>()
    val paused = mutableListOf<Paused>()
    val watchlist = mutableListOf<Pair<StubTitle, Instant>>()
    /** "movies.watched", "shows.paused", "movies.watchlist", "lists", ... -> when it last changed. */
    val activity = HashMap<String, Instant>()
    private var nextId = 1L

    fun touch(title: StubTitle?, what: String) {
        activity[if (title == null) what else "${kind(title)}.$what"] = Instant.now()
    }

    fun watched(title: StubTitle, season: Int, episode: Int) = plays.any { it.title == title && it.season == season && it.episode == episode }

    fun aired(title: StubTitle) = title.episodes.filter { !it.released.isAfter(LocalDate.now(ZoneOffset.UTC)) }

    /** The first aired, unwatched episode after the latest one watched; null when there is none. */
    fun next(title: StubTitle): StubEpisode? {
        val aired = aired(title)
        val last = aired.indexOfLast { watched(title, it.season, it.episode) }
        return aired.drop(last + 1).firstOrNull { !watched(title, it.season, it.episode) }
    }

    /** A movie, an episode, or ([season] 0) every aired episode of a show ([episode] 0: of the season). */
    fun addPlays(title: StubTitle, season: Int, episode: Int, at: Instant) {
        if (title.type == "movie") plays += Play(title, 0, 0, at)
        else aired(title).filter { (season == 0 || it.season == season) && (episode == 0 || it.episode == episode) }
            .forEach { plays += Play(title, it.season, it.episode, at) }
        touch(title, "watched")
    }

    /**
     * A scrobble body ({movie} or {show, episode}, progress): start reports nothing; pause (or a
     * stop before 80%) keeps a resume point; a later stop is a play.
     */
    fun scrobble(action: String, body: JsonObject): StubResponse {
        val movie = body["movie"]?.jsonObject
        val imdb = (movie ?: body["show"]?.jsonObject)?.get("ids")?.jsonObject?.text("imdb")
        val title = StubData.titles.find { it.imdbId == imdb && (it.type == "movie") == (movie != null) } ?: return errorResponse(404, "not_found")
        val season = body["episode"]?.jsonObject?.int("season") ?: 0
        val episode = body["episode"]?.jsonObject?.int("number") ?: 0
        val progress = body.text("progress").toDoubleOrNull() ?: 0.0
        if (action != "start") paused.removeAll { it.title == title && it.season == season && it.episode == episode }
        val done = when {
            action == "start" -> "start"
            action == "stop" && progress >= 80.0 -> "scrobble".also { addPlays(title, season, episode, Instant.now()) }
            else -> "pause".also { paused += Paused(nextId++, title, season, episode, progress, Instant.now()); touch(title, "paused") }
        }
        // This answer holds only action and progress, unlike Trakt's, which also names the
        // scrobble's id and the movie or episode. A repeated scrobble is never refused here, where
        // Trakt answers 409.
        return jsonResponse(buildJsonObject { put("action", done); put("progress", progress) }, 201)
    }

    /** A history body: movies, and shows by season and episode (a show or season alone: every aired one), each at its watched_at. */
    fun history(body: JsonObject): StubResponse {
        val before = plays.size
        fun at(text: String): Instant = runCatching { Instant.parse(text) }.getOrDefault(Instant.now())
        body.titles().forEach { (entry, title) ->
            if (title == null) return@forEach
            val seasons = entry["seasons"]?.jsonArray?.map { it.jsonObject } ?: return@forEach addPlays(title, 0, 0, at(entry.text("watched_at")))
            seasons.forEach { season ->
                season["episodes"]?.jsonArray?.map { it.jsonObject }?.forEach {
                    addPlays(title, season.int("number"), it.int("number"), at(it.text("watched_at").ifBlank { entry.text("watched_at") }))
                } ?: addPlays(title, season.int("number"), 0, at(entry.text("watched_at")))
            }
        }
        // Counts are given as added plays, unlike Trakt, which counts added movies and episodes
        // and lists unmatched ids under not_found. Here an unmatched title is skipped without a
        // word.
        return jsonResponse(buildJsonObject { putJsonObject("added") { put("plays", plays.size - before) } }, 201)
    }

    fun setWatchlist(title: StubTitle, add: Boolean) {
        watchlist.removeAll { it.first == title }
        if (add) watchlist += title to Instant.now()
        touch(title, "watchlist")
    }

    /** When anything of the account (or of one [kind]) last changed. */
    fun latest(kind: String = "") = activity.filterKeys { it.startsWith(kind) }.values.maxOrNull() ?: Instant.EPOCH
}

/** One tracker service's accounts, tokens and pending device sign-ins. */
class TrackerAccounts(private val codeLength: Int) {
    private val accounts = HashMap<String, TrackerAccount>()
    private val tokens = HashMap<String, TrackerAccount>()
    private val refreshTokens = HashMap<String, TrackerAccount>()
    private val devices = mutableListOf<Device>()
    private var nextList = 1L

    // Lists anyone can see and every account has liked, owned by "curator".
    private val public = listOf(
        list("Crime Nights", "curator") { it.genres.any { g -> g in setOf("Crime", "Mystery", "Thriller") } },
        list("Top Rated", "curator") { true }.apply { items.sortByDescending { it.imdbRating.toDouble() } },
    )

    fun start(clientId: String, minutes: Long): Device =
        Device(UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString().replace("-", "").take(codeLength).uppercase(),
            clientId, Instant.now().plusSeconds(minutes * 60)).also { devices += it }

    fun device(code: String) = devices.find { it.deviceCode == code || it.userCode == code }

    /** The person's phone: the verification page opened with the code signs [user] in. */
    fun approve(code: String, user: String): Boolean {
        val device = devices.find { it.userCode.equals(code, ignoreCase = true) && !it.used && it.expires.isAfter(Instant.now()) } ?: return false
        device.account = accounts.getOrPut(user) {
            TrackerAccount(user, mutableListOf(list("Weekend Picks", user) { it.popularity <= 3 }), public)
        }
        return true
    }

    /** A fresh access token (and refresh token) for [account]. */
    fun issue(account: TrackerAccount): Pair<String, String> {
        val token = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        // Tokens stay valid until the process ends, whatever expires_in says, unlike Trakt, whose
        // tokens lapse.
        tokens[token] = account
        refreshTokens[refresh] = account
        return token to refresh
    }

    fun refresh(refresh: String): Pair<String, String>? = refreshTokens.remove(refresh)?.let(::issue)

    fun account(request: StubRequest): TrackerAccount? = request.header("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)

    fun list(id: Long, account: TrackerAccount?) = (account?.lists.orEmpty() + public).find { it.id == id }

    private fun list(name: String, owner: String, filter: (StubTitle) -> Boolean) =
        StubList(nextList++, name, owner, StubData.titles.filter(filter).toMutableList())
}

fun kind(title: StubTitle) = if (title.type == "movie") "movies" else "shows"

private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

fun stamp(at: Instant): String = STAMP.format(at)

fun StubRequest.json(): JsonObject = if (body.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(body.decodeToString()).jsonObject

/** The titles a sync body names: each entry of its "movies" and "shows" with the title its ids.imdb finds. */
fun JsonObject.titles(): List<Pair<JsonObject, StubTitle?>> = listOf("movies", "shows").flatMap { key ->
    (this[key] as? JsonArray).orEmpty().map { entry ->
        val imdb = entry.jsonObject["ids"]?.jsonObject?.get("imdb")?.jsonPrimitive?.content
        entry.jsonObject to StubData.titles.find { it.imdbId == imdb && kind(it) == key }
    }
}

fun JsonObject.int(key: String) = this[key]?.jsonPrimitive?.int ?: 0

fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()

/** The title object both services send: {title, year, ids: {imdb}}. */
fun titleJson(title: StubTitle, extra: JsonObjectBuilder.() -> Unit = {}): JsonObject = buildJsonObject {
    extra()
    put("title", title.name)
    put("year", title.year)
    putJsonObject("ids") { put("imdb", title.imdbId) }
}

/** A resume point; the services name the episode's number differently ([number]). */
fun pausedJson(paused: Paused, number: String): JsonObject = buildJsonObject {
    put("id", paused.id)
    put("progress", paused.progress)
    put("paused_at", stamp(paused.at))
    if (paused.title.type == "movie") {
        put("type", "movie")
        put("movie", titleJson(paused.title))
    } else {
        put("type", "episode")
        putJsonObject("episode") { put("season", paused.season); put(number, paused.episode) }
        put("show", titleJson(paused.title))
    }
}
