// Stand-in for Simkl (api.simkl.com) and its PIN page (simkl.com): PIN sign-in approved when /pin
// is opened with the code, the library (all-items by type and status, computed from plays and the
// plan-to-watch list), history, add-to-list, scrobbles, playback and activities. Any client ID is
// accepted; /pin?code=..&user=NAME signs in another account than "viewer". The state lives in
// TrackerAccounts.
package dev.pov.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object Simkl : StubService {
    private val state = TrackerAccounts(codeLength = 6)
    private val pinPath = Regex("/oauth/pin/([A-Za-z0-9]+)")
    private val allItems = Regex("/sync/all-items(?:/(movies|shows|anime))?(?:/(watching|plantowatch|completed|hold|dropped))?/?")
    private val playbackItem = Regex("/sync/playback/(\\d+)")

    override fun handle(request: StubRequest): StubResponse? = synchronized(state) {
        if (request.host == "simkl.com") {
            if (request.path.trimEnd('/') != "/pin") return null
            val approved = state.approve(request.query["code"].orEmpty(), request.query["user"] ?: "viewer")
            return StubResponse(if (approved) 200 else 404, (if (approved) "Approved" else "Unknown code").toByteArray(), "text/plain")
        }
        val clientId = request.query["client_id"] ?: request.header("simkl-api-key")
        if (clientId.isNullOrBlank()) return errorResponse(401, "client_id_failed")
        if (request.path == "/oauth/pin") {
            val device = state.start(clientId, minutes = 15)
            return jsonResponse(buildJsonObject {
                put("result", "OK"); put("device_code", "DEVICE_CODE"); put("user_code", device.userCode)
                put("verification_url", "https://simkl.com/pin"); put("expires_in", 900); put("interval", 5)
            })
        }
        pinPath.matchEntire(request.path)?.let { match ->
            val device = state.device(match.groupValues[1])?.takeIf { it.clientId == clientId && it.expires.isAfter(Instant.now()) }
            val account = device?.account
            return jsonResponse(buildJsonObject {
                if (device == null || account == null || device.used) {
                    put("result", "KO"); put("message", if (device == null) "Expired" else "Authorization pending")
                } else {
                    device.used = true
                    put("result", "OK"); put("access_token", state.issue(account).first)
                }
            })
        }
        val account = state.account(request) ?: return errorResponse(401, "user_token_failed")
        val body = request.json()
        val path = request.path
        if (request.method == "POST" && path.startsWith("/scrobble/")) return account.scrobble(path.removePrefix("/scrobble/"), body)
        // Query parameters such as date_from are not read, so every call returns the whole
        // matching library. Simkl instead returns only the items changed since date_from.
        allItems.matchEntire(path)?.let { match -> return jsonResponse(library(account, match.groupValues[1], match.groupValues[2])) }
        playbackItem.matchEntire(path)?.takeIf { request.method == "DELETE" }?.let { match ->
            return if (account.paused.removeAll { it.id == match.groupValues[1].toLong() }) StubResponse(204) else errorResponse(404, "not_found")
        }
        when (path) {
            "/sync/playback" -> return jsonResponse(buildJsonArray { account.paused.sortedByDescending { it.at }.forEach { add(pausedJson(it, "episode")) } })
            "/sync/activities" -> return jsonResponse(buildJsonObject {
                put("all", stamp(account.latest()))
                listOf("movies" to "movies", "tv_shows" to "shows").forEach { (name, kind) ->
                    putJsonObject(name) {
                        put("all", stamp(account.latest(kind)))
                        put("playback", stamp(account.latest("$kind.paused")))
                        put("plantowatch", stamp(account.latest("$kind.watchlist")))
                        put("completed", stamp(account.latest("$kind.watched")))
                    }
                }
            })
            "/sync/add-to-list" -> {
                // Only entries sent "to" plantowatch are kept and counted. Simkl also moves titles
                // to watching, completed, hold or dropped, but those entries are dropped here.
                val titles = body.titles().filter { it.first.text("to") == "plantowatch" }.mapNotNull { it.second }
                titles.forEach { account.setWatchlist(it, add = true) }
                return jsonResponse(buildJsonObject { putJsonObject("added") { put("count", titles.size) } }, 201)
            }
            "/sync/history" -> return account.history(body)
            "/sync/history/remove" -> {
                // Off every list: plays, resume points and plan-to-watch.
                val titles = body.titles().mapNotNull { it.second }.toSet()
                account.plays.removeAll { it.title in titles }
                account.paused.removeAll { it.title in titles }
                titles.forEach { account.setWatchlist(it, add = false) }
                return jsonResponse(buildJsonObject { putJsonObject("deleted") { put("count", titles.size) } }, 201)
            }
        }
        null
    }

    /** The library: each title with plays or on plan-to-watch, under the one status its plays give it. */
    private fun library(account: TrackerAccount, type: String, status: String): JsonObject = buildJsonObject {
        val titles = (account.plays.map { it.title } + account.watchlist.map { it.first }).distinct()
        for (key in listOf("movies", "shows").filter { type.isEmpty() || it == type }) putJsonArray(key) {
            titles.filter { kind(it) == key }.forEach { title ->
                val plays = account.plays.filter { it.title == title }
                val aired = account.aired(title)
                val entry = when {
                    plays.isEmpty() -> "plantowatch"
                    title.type == "movie" || aired.all { account.watched(title, it.season, it.episode) } -> "completed"
                    else -> "watching"
                }
                if (status.isNotEmpty() && status != entry) return@forEach
                addJsonObject {
                    put("status", entry)
                    plays.maxOfOrNull { it.at }?.let { put("last_watched_at", stamp(it)) }
                    if (title.type == "movie") { put("movie", titleJson(title)); return@addJsonObject }
                    put("show", titleJson(title))
                    account.next(title)?.let { put("next_to_watch", "S%02dE%02d".format(it.season, it.episode)) }
                    put("watched_episodes_count", plays.distinctBy { it.season to it.episode }.size)
                    put("total_episodes_count", title.episodes.size)
                    putJsonArray("seasons") {
                        plays.groupBy { it.season }.forEach { (season, episodes) ->
                            addJsonObject {
                                put("number", season)
                                putJsonArray("episodes") { episodes.forEach { addJsonObject { put("number", it.episode); put("watched_at", stamp(it.at)) } } }
                            }
                        }
                    }
                }
            }
        }
    }
}
