// Stand-in for WeTrakr, the public Trakt API v2 (api.trakt.tv) and its sign-in page (trakt.tv):
// device sign-in approved when /activate is opened with the code, token refresh, scrobbles, sync
// playback, history, watched, watchlist, last activities, watched progress, the account's lists and
// liked lists. Any client ID is accepted; /activate?code=..&user=NAME signs in another account than
// "viewer". The state lives in TrackerAccounts.
package dev.pov.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object WeTrakr : StubService {
    private val state = TrackerAccounts(codeLength = 8)
    private val playbackPath = Regex("/sync/playback(?:/(movies|episodes))?")
    private val playbackItem = Regex("/sync/playback/(\\d+)")
    private val watchlistPath = Regex("/sync/watchlist(?:/(movies|shows))?")
    private val progressPath = Regex("/shows/([^/]+)/progress/watched")
    private val listItems = Regex("/(?:users/me/)?lists/(\\d+)/items(/remove)?")

    override fun handle(request: StubRequest): StubResponse? = synchronized(state) {
        if (request.host == "trakt.tv") {
            if (request.path != "/activate") return null
            val approved = state.approve(request.query["code"].orEmpty(), request.query["user"] ?: "viewer")
            return StubResponse(if (approved) 200 else 404, (if (approved) "Approved" else "Unknown code").toByteArray(), "text/plain")
        }
        val body = request.json()
        when (request.method to request.path) {
            "POST" to "/oauth/device/code" -> {
                val clientId = body.text("client_id").ifBlank { return errorResponse(401, "invalid_client") }
                val device = state.start(clientId, minutes = 10)
                return jsonResponse(buildJsonObject {
                    put("device_code", device.deviceCode); put("user_code", device.userCode)
                    put("verification_url", "https://trakt.tv/activate"); put("expires_in", 600); put("interval", 5)
                })
            }
            "POST" to "/oauth/device/token" -> {
                val device = state.device(body.text("code"))?.takeIf { it.clientId == body.text("client_id") }
                    ?: return errorResponse(404, "invalid_code")
                val account = device.account
                return when {
                    device.used -> errorResponse(409, "already_used")
                    device.expires.isBefore(Instant.now()) -> errorResponse(410, "expired")
                    account == null -> errorResponse(400, "pending")
                    else -> { device.used = true; tokens(state.issue(account)) }
                }
            }
            "POST" to "/oauth/token" -> return state.refresh(body.text("refresh_token"))?.let(::tokens) ?: errorResponse(401, "invalid_grant")
        }
        // Any non-blank trakt-api-key passes here and trakt-api-version is never read, whereas
        // Trakt rejects a key it does not know with 403.
        if (request.header("trakt-api-key").isNullOrBlank()) return errorResponse(403, "invalid_api_key")
        val account = state.account(request) ?: return errorResponse(401, "invalid_token")
        val path = request.path
        if (request.method == "POST" && path.startsWith("/scrobble/")) return account.scrobble(path.removePrefix("/scrobble/"), body)
        playbackPath.matchEntire(path)?.takeIf { request.method == "GET" }?.let { match ->
            val type = match.groupValues[1]
            return jsonResponse(buildJsonArray {
                account.paused.sortedByDescending { it.at }
                    .filter { type.isEmpty() || (it.title.type == "movie") == (type == "movies") }.forEach { add(pausedJson(it, "number")) }
            })
        }
        playbackItem.matchEntire(path)?.takeIf { request.method == "DELETE" }?.let { match ->
            val removed = account.paused.removeAll { it.id == match.groupValues[1].toLong() }
            return if (removed) StubResponse(204) else errorResponse(404, "not_found")
        }
        watchlistPath.matchEntire(path)?.takeIf { request.method == "GET" }?.let { match ->
            val type = match.groupValues[1]
            return jsonResponse(items(account.watchlist.filter { type.isEmpty() || kind(it.first) == type }))
        }
        if (request.method == "POST" && (path == "/sync/watchlist" || path == "/sync/watchlist/remove")) {
            val titles = body.titles().mapNotNull { it.second }
            titles.forEach { account.setWatchlist(it, add = path == "/sync/watchlist") }
            return jsonResponse(buildJsonObject { put(if (path == "/sync/watchlist") "added" else "deleted", counts(titles)) }, 201)
        }
        if (request.method == "POST" && path == "/sync/history") return account.history(body)
        listItems.matchEntire(path)?.let { match ->
            val list = state.list(match.groupValues[1].toLong(), account)
                ?.takeIf { !path.startsWith("/users/me/") || it in account.lists } ?: return errorResponse(404, "not_found")
            if (match.groupValues[2].isEmpty()) {
                val limit = request.query["limit"]?.toIntOrNull() ?: list.items.size
                val page = request.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                // Pages are cut here without the X-Pagination headers Trakt sends with paged
                // results, and every item's listed_at is the epoch, where Trakt gives the time the
                // item was added.
                return jsonResponse(items(list.items.drop((page - 1) * limit).take(limit).map { it to Instant.EPOCH }))
            }
            val titles = body.titles().mapNotNull { it.second }.filter { it in list.items }
            list.items.removeAll(titles)
            account.touch(null, "lists")
            return jsonResponse(buildJsonObject { put("deleted", counts(titles)) })
        }
        if (request.method != "GET") return null
        when (path) {
            "/sync/watched/movies" -> return jsonResponse(buildJsonArray {
                account.plays.filter { it.title.type == "movie" }.groupBy { it.title }.forEach { (title, plays) ->
                    addJsonObject { put("plays", plays.size); put("last_watched_at", stamp(plays.maxOf { it.at })); put("movie", titleJson(title)) }
                }
            })
            "/sync/watched/shows" -> return jsonResponse(buildJsonArray {
                account.plays.filter { it.title.type != "movie" }.groupBy { it.title }.forEach { (title, plays) ->
                    addJsonObject {
                        put("plays", plays.size)
                        put("last_watched_at", stamp(plays.maxOf { it.at }))
                        put("show", titleJson(title) { put("aired_episodes", account.aired(title).size) })
                        if (request.query["extended"] != "noseasons") putJsonArray("seasons") {
                            plays.groupBy { it.season }.forEach { (season, episodes) ->
                                addJsonObject {
                                    put("number", season)
                                    // Each watched episode reports exactly one play and no
                                    // last_watched_at in this stub, while Trakt counts the
                                    // episode's plays; repeat plays of an episode are dropped by
                                    // distinctBy.
                                    putJsonArray("episodes") { episodes.distinctBy { it.episode }.forEach { addJsonObject { put("number", it.episode); put("plays", 1) } } }
                                }
                            }
                        }
                    }
                }
            })
            "/sync/last_activities" -> return jsonResponse(buildJsonObject {
                put("all", stamp(account.latest()))
                putJsonObject("movies") {
                    put("watched_at", stamp(account.latest("movies.watched"))); put("paused_at", stamp(account.latest("movies.paused")))
                    put("watchlisted_at", stamp(account.latest("movies.watchlist")))
                }
                putJsonObject("episodes") { put("watched_at", stamp(account.latest("shows.watched"))); put("paused_at", stamp(account.latest("shows.paused"))) }
                putJsonObject("shows") { put("watchlisted_at", stamp(account.latest("shows.watchlist"))) }
                putJsonObject("lists") { put("updated_at", stamp(account.latest("lists"))) }
            })
            "/users/me/lists" -> return jsonResponse(buildJsonArray { account.lists.forEach { add(listJson(it)) } })
            "/users/likes/lists" -> return jsonResponse(buildJsonArray {
                account.liked.forEach { addJsonObject { put("type", "list"); put("list", listJson(it)) } }
            })
        }
        progressPath.matchEntire(path)?.let { match ->
            val title = StubData.find("series", decode(match.groupValues[1])) ?: return errorResponse(404, "not_found")
            val aired = account.aired(title)
            val next = account.next(title)
            return jsonResponse(buildJsonObject {
                put("aired", aired.size)
                put("completed", aired.count { account.watched(title, it.season, it.episode) })
                put("next_episode", next?.let { buildJsonObject { put("season", it.season); put("number", it.episode); put("title", it.title) } } ?: JsonNull)
            })
        }
        null
    }

    /**
     * Unlike Trakt's token response, this one carries no created_at field.
     */
    private fun tokens(tokens: Pair<String, String>) = jsonResponse(buildJsonObject {
        put("access_token", tokens.first); put("refresh_token", tokens.second)
        put("token_type", "bearer"); put("expires_in", 86_400); put("scope", "public")
    })

    private fun counts(titles: List<StubTitle>) = buildJsonObject {
        put("movies", titles.count { it.type == "movie" }); put("shows", titles.count { it.type != "movie" })
    }

    private fun items(titles: List<Pair<StubTitle, Instant>>) = buildJsonArray {
        titles.forEachIndexed { rank, (title, at) ->
            addJsonObject {
                put("rank", rank + 1); put("listed_at", stamp(at))
                put("type", if (title.type == "movie") "movie" else "show")
                put(if (title.type == "movie") "movie" else "show", titleJson(title))
            }
        }
    }

    private fun listJson(list: StubList) = buildJsonObject {
        put("name", list.name)
        put("item_count", list.items.size)
        putJsonObject("ids") { put("trakt", list.id); put("slug", list.name.lowercase().replace(' ', '-')) }
        putJsonObject("user") { put("username", list.owner) }
    }
}
