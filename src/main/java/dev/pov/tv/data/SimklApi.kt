package dev.pov.tv.data

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Simkl client: PIN sign-in with the user's own API app (client ID), scrobbles, playback, history,
 * the library (all-items) for watched, Up Next and plan-to-watch, and activities. No custom lists.
 */
class SimklApi(
    private val store: SecureStore,
    private val transport: (String, String, Map<String, String>, JSONObject?) -> String = Net::raw,
) : Tracker {
    /**
     * Shown in the UI and used as the WatchedCache key.
     */
    override val name: String = "Simkl"

    override val supportsLists: Boolean
        get() = false

    /**
     * Guards devices and the read-then-write updates of the stored keys.
     */
    private val lock = Any()
    // User codes of the sign-ins still wanted; cancelDeviceAuth drops them.
    private val devices = HashSet<String>()

    override fun connected(): Boolean = store.get(ACCESS_TOKEN).isNotBlank()

    /** The SHA-256 tag of the stored access token, or "" when no account is connected. */
    override fun accountRevision(): String = store.get(ACCESS_TOKEN).takeIf(String::isNotBlank)?.let(::tag).orEmpty()

    override fun disconnect() {
        // The scrobble revision is kept, so an entry queued before a reconnect can never match a
        // counter that started over.
        synchronized(lock) {
            store.putAll(mapOf(ACCESS_TOKEN to "", REMOVED to ""))
            devices.clear()
            // The cache is shared by every instance, so this empties it for all of them.
            cache.clear()
        }
    }

    /** Lifts an earlier removal from Continue Watching, since the title is being played again. */
    override fun allowPlayback(identity: PlaybackIdentity) {
        synchronized(lock) {
            // Read and rewritten under the lock, so a concurrent removal cannot drop an id.
            val removed = removed()
            // The slot is written only when the identity was actually hidden.
            if (identity.imdbId in removed) store.putAll(mapOf(REMOVED to JSONArray(removed - identity.imdbId).toString()))
        }
    }

    /** Scrobbling is on by default once connected; only an explicit "false" turns it off. */
    override fun scrobblingEnabled(): Boolean = connected() && store.get(SCROBBLE) != "false"

    override fun setScrobblingEnabled(enabled: Boolean) {
        synchronized(lock) {
            // Compares the stored setting, not scrobblingEnabled(), which is also false while
            // disconnected. An unchanged setting returns before the revision moves.
            if ((store.get(SCROBBLE) != "false") == enabled) return
            // Each toggle advances the revision, so progress queued under the old setting is
            // refused.
            val next = (store.get(SCROBBLE_REVISION).toLongOrNull() ?: 0L) + 1L
            // Setting and revision go in one edit. The first toggle moves an empty revision to
            // "1"; a non-numeric value also restarts at "1".
            store.putAll(mapOf(SCROBBLE to enabled.toString(), SCROBBLE_REVISION to next.toString()))
        }
    }

    /**
     * "0" while never toggled, the same base the toggle counts up from.
     */
    override fun scrobbleRevision(): String = store.get(SCROBBLE_REVISION).ifBlank { "0" }

    override fun progressForAccount(
        identity: PlaybackIdentity,
        percent: Double,
        action: String,
        revision: String,
        expectedScrobbleRevision: String,
    ): Boolean {
        // An unknown action throws IllegalArgumentException instead of returning false.
        require(action in ACTIONS) { "Unsupported scrobble action." }
        // The token is read once, so the request always goes to the account the revision names.
        val token = store.get(ACCESS_TOKEN)
        val clientId = store.get(CLIENT_ID)
        // False with no token or client ID, or when the token changed since the caller took the
        // revision.
        if (token.isBlank() || clientId.isBlank() || tag(token) != revision) return false
        // A different revision means scrobbling was toggled after this progress was taken.
        if (expectedScrobbleRevision != scrobbleRevision() || !scrobblingEnabled()) return false
        // The whole id must be "tt" followed by 5 to 12 digits.
        if (!IMDB_ID.matches(identity.imdbId)) return false
        val body = TrackerJson.scrobble(identity, percent) ?: return false
        // Net fails with ApiException on anything but 2xx, so reaching the return means accepted; a
        // 409 says the service already has this scrobble.
        try {
            call("/scrobble/$action", "POST", body, token)
        } catch (e: ApiException) {
            // Every other status still propagates to the caller.
            if (e.code != 409) throw e
        }
        return true
    }

    /** The client ID of the user's own Simkl API app; sign-in needs it. */
    val clientId: String get() = store.get(CLIENT_ID)

    /** Saves the user's API app ("Set Client ID"); the next sign-in and every request use it. */
    fun setClient(clientId: String) = store.put(CLIENT_ID, clientId.trim())

    override fun startDeviceAuth(): DeviceAuth {
        val clientId = store.get(CLIENT_ID)
        // Code 0, since no HTTP response exists yet.
        if (clientId.isBlank()) throw ApiException(0, "Set the client ID of your Simkl API app first (Set Client ID).")
        // Sent without a token; the headers carry only the content type and the API key.
        val data = JSONObject(transport("$BASE/oauth/pin?client_id=${Net.encode(clientId)}&redirect=${Net.encode(REDIRECT)}", "GET", headers(""), null))
        // When absent, Simkl's reply defaults to polling every 5 s for 900 s.
        val auth = DeviceAuth(
            data.getString("device_code"), data.getString("user_code"), data.getString("verification_url"),
            data.optInt("interval", 5), data.optInt("expires_in", 900),
        )
        // Polls succeed only for codes registered here; cancelDeviceAuth removes them.
        synchronized(lock) { devices += auth.userCode }
        return auth
    }

    /** False while the PIN waits for approval; true once Simkl hands over the token. */
    override fun pollDeviceAuth(auth: DeviceAuth): Boolean {
        // Fails before any request once the code was cancelled or already used.
        if (synchronized(lock) { auth.userCode !in devices }) throw ApiException(410, "This Simkl sign-in was cancelled. Choose Retry.")
        // The client ID is read again, so a change since startDeviceAuth is used here.
        val data = JSONObject(transport("$BASE/oauth/pin/${Net.encode(auth.userCode)}?client_id=${Net.encode(store.get(CLIENT_ID))}", "GET", headers(""), null))
        val token = data.optString("access_token")
        // Anything but result "OK" with a token counts as still waiting.
        if (data.optString("result") != "OK" || token.isBlank()) return false
        synchronized(lock) {
            // A sign-in cancelled while the request ran keeps nothing.
            if (!devices.remove(auth.userCode)) return false
            // A new account starts with no hidden titles.
            store.putAll(mapOf(ACCESS_TOKEN to token, REMOVED to ""))
            cache.clear()
        }
        return true
    }

    override fun cancelDeviceAuth(auth: DeviceAuth?) {
        // null cancels every pending sign-in.
        synchronized(lock) { if (auth == null) devices.clear() else devices.remove(auth.userCode) }
    }

    /** Resume points, the latest first, without the titles removed from Continue Watching. */
    override fun continueWatching(): List<Pair<PlaybackIdentity, Double>> {
        val removed = removed()
        // paused_at is compared as text. An empty body gives no rows, entries without an identity
        // are skipped, and missing progress is 0.
        return TrackerJson.objects(JSONArray(call("/sync/playback").ifBlank { "[]" })).sortedByDescending { it.optString("paused_at") }
            .mapNotNull { entry -> TrackerJson.identity(entry)?.takeIf { it.imdbId !in removed }?.let { it to entry.optDouble("progress", 0.0) } }
    }

    /** Hides the title (every episode of a show) until it is played again, and deletes its resume points. */
    override fun removeContinueWatching(identity: PlaybackIdentity, revision: String) {
        synchronized(lock) {
            // A blank revision, or one naming another account, changes nothing.
            if (revision.isBlank() || revision != accountRevision()) return
            // Stored before the deletes, so the title stays hidden even if a delete fails.
            store.putAll(mapOf(REMOVED to JSONArray(removed() + identity.imdbId).toString()))
        }
        // Runs outside the lock; each DELETE goes through call and empties the cache.
        TrackerJson.objects(JSONArray(call("/sync/playback").ifBlank { "[]" })).filter { TrackerJson.identity(it)?.imdbId == identity.imdbId }
            .forEach { call("/sync/playback/${it.optLong("id")}", "DELETE") }
    }

    /** The next episode ("next_to_watch") of each show being watched, the latest watched first. */
    override fun nextEpisodes(): List<PlaybackIdentity> = library("shows/watching", "shows").sortedByDescending { it.optString("last_watched_at") }
        .mapNotNull { entry ->
            val show = TrackerJson.item(entry.optJSONObject("show"), "series") ?: return@mapNotNull null
            // next_to_watch must be exactly "S<n>E<n>": "S2E5" gives season 2, episode 5; anything
            // else skips the show.
            val (season, episode) = NEXT.matchEntire(entry.optString("next_to_watch"))?.destructured ?: return@mapNotNull null
            PlaybackIdentity(show.imdbId, "series", show.title, season.toInt(), episode.toInt())
        }

    // Simkl has no custom or liked lists.
    override fun lists(): List<Pair<String, String>> = emptyList()
    override fun listItems(id: String): List<MediaItemData> = emptyList()
    override fun removeListItem(listId: String, identity: PlaybackIdentity) = Unit
    override fun likedLists(): List<Pair<String, String>> = emptyList()
    override fun likedListPreview(id: String): List<MediaItemData> = emptyList()
    override fun likedListItems(id: String): List<MediaItemData> = emptyList()

    /** The plan-to-watch movies ([type] "movie") or shows (any other type). */
    override fun watchlist(type: String): List<MediaItemData> {
        // Any type other than "movie", including "", reads shows.
        val kind = if (type == "movie") "movies" else "shows"
        return library("$kind/plantowatch", kind).mapNotNull(TrackerJson::entry)
    }

    /** Adds to plan-to-watch, or takes the title off the account's lists. */
    override fun setWatchlist(identity: PlaybackIdentity, add: Boolean) {
        // Both branches are writes, so the library cache is emptied.
        if (add) call("/sync/add-to-list", "POST", TrackerJson.body(identity, JSONObject().put("to", "plantowatch")))
        else call("/sync/history/remove", "POST", TrackerJson.body(identity))
    }

    /** Completed movies and shows, and every watched episode; always fresh. */
    override fun watched(): WatchedState {
        // Read fresh on every call, not through the library cache.
        val data = JSONObject(call("/sync/all-items?extended=full"))
        val movies = TrackerJson.objects(data.optJSONArray("movies")).filter { it.optString("status") == "completed" }
            .mapNotNull { TrackerJson.item(it.optJSONObject("movie"), "movie")?.imdbId }.toSet()
        val shows = HashSet<String>()
        val episodes = HashSet<String>()
        TrackerJson.objects(data.optJSONArray("shows")).forEach { entry ->
            val imdb = TrackerJson.item(entry.optJSONObject("show"), "series")?.imdbId ?: return@forEach
            // Only completed shows are listed, but episodes are collected from every show.
            if (entry.optString("status") == "completed") shows += imdb
            TrackerJson.objects(entry.optJSONArray("seasons")).forEach { season ->
                TrackerJson.objects(season.optJSONArray("episodes")).forEach { episodes += WatchedState.key(imdb, season.optInt("number"), it.optInt("number")) }
            }
        }
        return WatchedState(movies, shows, episodes)
    }

    /** Moves with the account's movie and show activity, which also empties the library cache. */
    override fun watchedStamp(): String {
        val data = JSONObject(call("/sync/activities"))
        // activity is shared by all instances; a changed "all" empties the shared cache.
        if (data.optString("all") != activity) { cache.clear(); activity = data.optString("all") }
        // Tags "<movies all>|<tv_shows all>". A missing part is "", so an absent tv_shows gives
        // "x|".
        return tag(listOf("movies", "tv_shows").joinToString("|") { data.optJSONObject(it)?.optString("all").orEmpty() })
    }

    /** Forgets the library lists read so far. */
    override fun refreshCaches() = cache.clear()

    /** A movie, an episode, or (episode 0) a whole show. */
    override fun markWatched(identity: PlaybackIdentity) {
        // An empty timestamp is passed to TrackerJson.history.
        call("/sync/history", "POST", TrackerJson.history(identity, ""))
    }

    /**
     * Sends an outbox entry again: a stop past [WATCHED] percent becomes a play at [timestamp];
     * anything else a resume point, unless the service already holds a newer one for the title.
     */
    override fun restoreProgress(
        identity: PlaybackIdentity,
        percent: Double,
        action: String,
        timestamp: String,
        revision: String,
        expectedScrobbleRevision: String,
    ): Boolean {
        require(action in ACTIONS) { "Unsupported scrobble action." }
        // Read once and passed to every call below, so each request goes to the account the
        // revision names.
        val token = store.get(ACCESS_TOKEN)
        if (token.isBlank() || tag(token) != revision) return false
        if (expectedScrobbleRevision != scrobbleRevision() || !scrobblingEnabled()) return false
        // NaN and infinities are refused.
        if (!IMDB_ID.matches(identity.imdbId) || !percent.isFinite()) return false
        // As progressForAccount: a movie or an episode, never a whole show.
        if (identity.type != "movie" && (identity.type != "series" || identity.episode <= 0)) return false
        // With WATCHED at 80, a stop at 85 is sent as a play at the timestamp, while a stop at 60
        // becomes a resume point.
        if (action == "stop" && percent >= WATCHED) {
            call("/sync/history", "POST", TrackerJson.history(identity, timestamp), token)
            return true
        }
        // A resume point later than this entry's timestamp wins, and nothing is sent.
        val newer = TrackerJson.objects(JSONArray(call("/sync/playback", token = token).ifBlank { "[]" }))
            .any { TrackerJson.same(TrackerJson.identity(it), identity) && TrackerJson.later(it.optString("paused_at"), timestamp) }
        // Sent as "pause" whatever the queued action; progressForAccount checks the revisions
        // again.
        return newer || progressForAccount(identity, percent, "pause", revision, expectedScrobbleRevision)
    }

    /**
     * A stored value that is not a JSON array reads as no hidden titles.
     */
    private fun removed(): Set<String> = runCatching { JSONArray(store.get(REMOVED).ifBlank { "[]" }) }.getOrDefault(JSONArray())
        .let { removed -> (0 until removed.length()).map(removed::optString).toSet() }

    /**
     * Authorization is added only with a non-blank token.
     */
    private fun headers(token: String) = mapOf("Content-Type" to "application/json", "simkl-api-key" to store.get(CLIENT_ID)) +
        if (token.isBlank()) emptyMap() else mapOf("Authorization" to "Bearer $token")

    /** One kind of the account's library ("shows/watching" read from its "shows"); kept until a write, new activity or refreshCaches. */
    private fun library(path: String, kind: String): List<JSONObject> {
        // The key starts with the account revision, so one account's list is never served to
        // another.
        val key = "${accountRevision()} $path"
        // A blank response is cached too. Two threads missing at once may each fetch.
        val text = cache[key] ?: call("/sync/all-items/$path").also { cache[key] = it }
        return TrackerJson.objects(JSONObject(text.ifBlank { "{}" }).optJSONArray(kind))
    }

    /** One request for the account [token] names; a write empties the library cache. */
    private fun call(path: String, method: String = "GET", body: JSONObject? = null, token: String = store.get(ACCESS_TOKEN)): String =
        transport(BASE + path, method, headers(token), body).also { if (method != "GET") cache.clear() }

    companion object {
        private const val BASE = "https://api.simkl.com"
        private const val CLIENT_ID = "simkl.client_id"
        private const val ACCESS_TOKEN = "simkl.access_token"
        private const val SCROBBLE = "simkl.scrobble"
        private const val SCROBBLE_REVISION = "simkl.scrobble_revision"
        private const val REMOVED = "simkl.removed"
        /**
         * The out-of-band redirect URN, for a sign-in with no callback page.
         */
        private const val REDIRECT = "urn:ietf:wg:oauth:2.0:oob"
        // A stop at or past this percent is a play, as the service counts it.
        private const val WATCHED = 80.0
        private val NEXT = Regex("S(\\d+)E(\\d+)")
        /**
         * Held in the companion, so it outlives the fresh instance each settings refresh builds.
         */
        private val cache = java.util.concurrent.ConcurrentHashMap<String, String>()
        /**
         * Volatile so every thread sees the last activity read.
         */
        @Volatile private var activity = ""
        private val ACTIONS = setOf("start", "pause", "stop")
        private val IMDB_ID = Regex("tt[0-9]{5,12}")

        /**
         * Lower-case hex of SHA-256 over the string's UTF-8 bytes, always 64 characters.
         */
        private fun tag(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
