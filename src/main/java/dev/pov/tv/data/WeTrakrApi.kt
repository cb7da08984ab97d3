package dev.pov.tv.data

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * WeTrakr client speaking the public Trakt API v2: device sign-in with the user's own API app
 * (client ID and secret), scrobbles, playback, history, watched, watchlist, lists and liked lists.
 */
class WeTrakrApi(
    private val store: WeTrakrCredentials,
    private val transport: (String, String, Map<String, String>, JSONObject?) -> String = Net::raw,
) : Tracker {
    /**
     * Adapts a SecureStore to the credentials interface, so tests can pass their own store and
     * transport.
     */
    constructor(secureStore: SecureStore) : this(
        object : WeTrakrCredentials {
            override fun get(key: String) = secureStore.get(key)
            override fun put(values: Map<String, String>) = secureStore.putAll(values)
        },
    )

    override val name: String = "WeTrakr"

    /**
     * Guards the device set and every read-modify-write of the store slots.
     */
    private val lock = Any()
    // Device codes of the sign-ins still wanted; cancelDeviceAuth drops them.
    private val devices = HashSet<String>()

    override fun connected(): Boolean = store.get(ACCESS_TOKEN).isNotBlank()

    /**
     * The SHA-256 tag of the access token the account signed in with (a token refresh keeps it),
     * or "" when no account is connected.
     */
    override fun accountRevision(): String = store.get(ACCESS_TOKEN).takeIf(String::isNotBlank)?.let(::revision).orEmpty()

    override fun disconnect() {
        // The scrobble revision is kept, so an entry queued before a reconnect can never match a
        // counter that started over.
        synchronized(lock) {
            // The hidden titles are cleared too, so the next account starts with nothing hidden.
            store.put(mapOf(ACCESS_TOKEN to "", REFRESH_TOKEN to "", ACCOUNT to "", REMOVED to ""))
            devices.clear()
            // The cache is shared by every instance; clearing it also stops stale reads after a
            // later sign-in.
            cache.clear()
        }
    }

    /** Lifts an earlier removal from Continue Watching, since the title is being played again. */
    override fun allowPlayback(identity: PlaybackIdentity) {
        synchronized(lock) {
            val removed = removed()
            // The slot is written only when the identity was actually hidden.
            if (identity.imdbId in removed) store.put(mapOf(REMOVED to JSONArray(removed - identity.imdbId).toString()))
        }
    }

    /** Scrobbling is on by default once connected; only an explicit "false" turns it off. */
    override fun scrobblingEnabled(): Boolean = connected() && store.get(SCROBBLE) != "false"

    override fun setScrobblingEnabled(enabled: Boolean) {
        synchronized(lock) {
            // A missing slot counts as enabled. A call that changes nothing returns early without
            // advancing the revision.
            if ((store.get(SCROBBLE) != "false") == enabled) return
            // Each toggle advances the revision, so progress queued under the old setting is
            // refused.
            val next = (store.get(SCROBBLE_REVISION).toLongOrNull() ?: 0L) + 1L
            store.put(mapOf(SCROBBLE to enabled.toString(), SCROBBLE_REVISION to next.toString()))
        }
    }

    override fun scrobbleRevision(): String = store.get(SCROBBLE_REVISION).ifBlank { "0" }

    override fun progressForAccount(
        identity: PlaybackIdentity,
        percent: Double,
        action: String,
        revision: String,
        expectedScrobbleRevision: String,
    ): Boolean {
        require(action in ACTIONS) { "Unsupported scrobble action." }
        // The token is read once, so the request always goes to the account the revision names.
        val token = store.get(ACCESS_TOKEN)
        val clientId = store.get(CLIENT_ID)
        // revision(token) reads the stored account tag, so a token swapped for another account
        // fails here.
        if (token.isBlank() || clientId.isBlank() || revision(token) != revision) return false
        if (expectedScrobbleRevision != scrobbleRevision() || !scrobblingEnabled()) return false
        // Only "tt" followed by 5 to 12 digits is sent.
        if (!IMDB_ID.matches(identity.imdbId)) return false
        val body = TrackerJson.scrobble(identity, percent) ?: return false
        // Net fails with ApiException on anything but 2xx, so reaching the return means accepted; a
        // 409 says the service already has this scrobble.
        try {
            call("/scrobble/$action", "POST", body, token)
        } catch (e: ApiException) {
            if (e.code != 409) throw e
        }
        return true
    }

    /** The client ID of the user's own WeTrakr API app; sign-in needs it and its secret. */
    val clientId: String get() = store.get(CLIENT_ID)

    /** Saves the user's API app ("Set Client ID"); the next sign-in and every request use it. */
    fun setClient(clientId: String, clientSecret: String) {
        // Both values are trimmed, since pasted keys often carry spaces.
        synchronized(lock) { store.put(mapOf(CLIENT_ID to clientId.trim(), CLIENT_SECRET to clientSecret.trim())) }
    }

    override fun startDeviceAuth(): DeviceAuth {
        if (store.get(CLIENT_ID).isBlank() || store.get(CLIENT_SECRET).isBlank()) {
            // Code 0 marks a refusal made before any HTTP request.
            throw ApiException(0, "Set the client ID and secret of your WeTrakr API app first (Set Client ID).")
        }
        // headers("") sends no Authorization, since no token exists yet.
        val data = JSONObject(transport("$BASE/oauth/device/code", "POST", headers(""), JSONObject().put("client_id", store.get(CLIENT_ID))))
        // Without interval or expires_in the poll waits 5 s and the code lasts 600 s.
        val auth = DeviceAuth(
            data.getString("device_code"), data.getString("user_code"), data.getString("verification_url"),
            data.optInt("interval", 5), data.optInt("expires_in", 600),
        )
        // The code is registered only after the request returns; a cancel-all issued earlier does
        // not affect it.
        synchronized(lock) { devices += auth.deviceCode }
        return auth
    }

    /** False while the code waits for approval (400); other refusals (404, 409, 410, 418, 429) throw. */
    override fun pollDeviceAuth(auth: DeviceAuth): Boolean {
        // A cancelled code throws rather than returning false, so the polling loop stops.
        if (synchronized(lock) { auth.deviceCode !in devices }) throw ApiException(410, "This WeTrakr sign-in was cancelled. Choose Retry.")
        val body = JSONObject().put("code", auth.deviceCode).put("client_id", store.get(CLIENT_ID)).put("client_secret", store.get(CLIENT_SECRET))
        val data = try {
            JSONObject(transport("$BASE/oauth/device/token", "POST", headers(""), body))
        } catch (e: ApiException) {
            if (e.code == 400) return false
            throw e
        }
        synchronized(lock) {
            // A sign-in cancelled while the request ran keeps nothing.
            if (!devices.remove(auth.deviceCode)) return false
            val token = data.getString("access_token")
            // ACCOUNT is the tag of this first token, and it outlives later refreshes.
            store.put(mapOf(ACCESS_TOKEN to token, REFRESH_TOKEN to data.optString("refresh_token"), ACCOUNT to tag(token), REMOVED to ""))
            cache.clear()
        }
        return true
    }

    override fun cancelDeviceAuth(auth: DeviceAuth?) {
        // Null cancels every pending sign-in.
        synchronized(lock) { if (auth == null) devices.clear() else devices.remove(auth.deviceCode) }
    }

    /** Resume points, the latest first, without the titles removed from Continue Watching. */
    override fun continueWatching(): List<Pair<PlaybackIdentity, Double>> {
        val removed = removed()
        // An entry without progress counts as 0 percent.
        return TrackerJson.objects(array("/sync/playback")).sortedByDescending { it.optString("paused_at") }
            .mapNotNull { entry -> TrackerJson.identity(entry)?.takeIf { it.imdbId !in removed }?.let { it to entry.optDouble("progress", 0.0) } }
    }

    /** Hides the title (every episode of a show) until it is played again, and deletes its resume points. */
    override fun removeContinueWatching(identity: PlaybackIdentity, revision: String) {
        synchronized(lock) {
            // A blank revision never matches, so a request made while disconnected hides nothing.
            if (revision.isBlank() || revision != accountRevision()) return
            // The set ignores a title that is already hidden.
            store.put(mapOf(REMOVED to JSONArray(removed() + identity.imdbId).toString()))
        }
        // Runs outside the lock because it makes network calls. Every resume point with this IMDb
        // id is deleted, including all episodes of a show.
        TrackerJson.objects(array("/sync/playback")).filter { TrackerJson.identity(it)?.imdbId == identity.imdbId }
            .forEach { call("/sync/playback/${it.optLong("id")}", "DELETE") }
    }

    /** The next aired episode of each show watched lately (the latest first), from its watched progress. */
    override fun nextEpisodes(): List<PlaybackIdentity> =
        TrackerJson.objects(array("/sync/watched/shows?extended=noseasons")).sortedByDescending { it.optString("last_watched_at") }
            .take(UP_NEXT).mapNotNull { entry ->
                val show = TrackerJson.item(entry.optJSONObject("show"), "series") ?: return@mapNotNull null
                // A show with no next aired episode gives no entry.
                val next = JSONObject(call("/shows/${show.imdbId}/progress/watched")).optJSONObject("next_episode") ?: return@mapNotNull null
                PlaybackIdentity(show.imdbId, "series", show.title, next.optInt("season"), next.optInt("number"))
            }

    /** The account's own lists: (id, name). */
    override fun lists(): List<Pair<String, String>> = TrackerJson.objects(array("/users/me/lists"))
        .map { it.optJSONObject("ids")?.optLong("trakt").toString() to it.optString("name") }

    override fun listItems(id: String): List<MediaItemData> = items("/users/me/lists/${Net.encode(id)}/items")

    override fun removeListItem(listId: String, identity: PlaybackIdentity) {
        call("/users/me/lists/${Net.encode(listId)}/items/remove", "POST", TrackerJson.body(identity))
    }

    /** The watchlist's movies ([type] "movie") or shows (any other type). */
    override fun watchlist(type: String): List<MediaItemData> = items("/sync/watchlist/${if (type == "movie") "movies" else "shows"}")

    override fun setWatchlist(identity: PlaybackIdentity, add: Boolean) {
        call(if (add) "/sync/watchlist" else "/sync/watchlist/remove", "POST", TrackerJson.body(identity))
    }

    /** Watched movies, episodes, and the shows whose every aired episode is watched; always fresh. */
    override fun watched(): WatchedState {
        // Read uncached, since the watched marks must follow plays made moments ago.
        val movies = TrackerJson.objects(array("/sync/watched/movies", cached = false))
            .mapNotNull { TrackerJson.item(it.optJSONObject("movie"), "movie")?.imdbId }.toSet()
        val shows = HashSet<String>()
        val episodes = HashSet<String>()
        TrackerJson.objects(array("/sync/watched/shows?extended=full", cached = false)).forEach { entry ->
            val show = entry.optJSONObject("show")
            val imdb = TrackerJson.item(show, "series")?.imdbId ?: return@forEach
            val keys = TrackerJson.objects(entry.optJSONArray("seasons")).flatMap { season ->
                TrackerJson.objects(season.optJSONArray("episodes")).map { WatchedState.key(imdb, season.optInt("number"), it.optInt("number")) }
            }
            episodes += keys
            // show is not null here, since item() returned an id. A show without aired_episodes
            // counts as complete once any episode is watched.
            if (keys.isNotEmpty() && keys.size >= show!!.optInt("aired_episodes")) shows += imdb
        }
        return WatchedState(movies, shows, episodes)
    }

    /** Moves when a movie or an episode is watched; any new activity of the account also empties the read cache. */
    override fun watchedStamp(): String {
        val data = JSONObject(call("/sync/last_activities", cached = false))
        // activity starts as "", so the first call always empties the cache.
        if (data.optString("all") != activity) { cache.clear(); activity = data.optString("all") }
        // The tag moves only when a movie or episode watched_at changes, not on list or watchlist
        // edits.
        return tag(listOf("movies", "episodes").joinToString("|") { data.optJSONObject(it)?.optString("watched_at").orEmpty() })
    }

    /** Forgets the lists, list items, liked lists and show progress read so far. */
    override fun refreshCaches() = cache.clear()

    /** The lists the account liked: (id, name). */
    override fun likedLists(): List<Pair<String, String>> = TrackerJson.objects(array("/users/likes/lists"))
        .mapNotNull { it.optJSONObject("list") }.map { it.optJSONObject("ids")?.optLong("trakt").toString() to it.optString("name") }

    /** The first few titles of a liked list, for its row. */
    override fun likedListPreview(id: String): List<MediaItemData> = items("/lists/${Net.encode(id)}/items?page=1&limit=$PREVIEW")

    override fun likedListItems(id: String): List<MediaItemData> = items("/lists/${Net.encode(id)}/items")

    /** A movie, an episode, or (episode 0) every aired episode of a show. */
    override fun markWatched(identity: PlaybackIdentity) {
        // A blank timestamp leaves watched_at out, so the service records the current time.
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
        val token = store.get(ACCESS_TOKEN)
        if (token.isBlank() || revision(token) != revision) return false
        if (expectedScrobbleRevision != scrobbleRevision() || !scrobblingEnabled()) return false
        if (!IMDB_ID.matches(identity.imdbId) || !percent.isFinite()) return false
        // As progressForAccount: a movie or an episode, never a whole show.
        if (identity.type != "movie" && (identity.type != "series" || identity.episode <= 0)) return false
        // At or past 80 percent a stop is recorded as a play at the entry's own time, not as a
        // resume point.
        if (action == "stop" && percent >= WATCHED) {
            call("/sync/history", "POST", TrackerJson.history(identity, timestamp), token)
            return true
        }
        // Read fresh so a resume point set on another device is seen.
        val newer = TrackerJson.objects(array("/sync/playback", cached = false))
            .any { TrackerJson.same(TrackerJson.identity(it), identity) && TrackerJson.later(it.optString("paused_at"), timestamp) }
        // A newer resume point on the service counts as done, and nothing is sent over it.
        return newer || progressForAccount(identity, percent, "pause", revision, expectedScrobbleRevision)
    }

    /**
     * A missing or unreadable slot gives an empty set, so nothing is hidden.
     */
    private fun removed(): Set<String> = runCatching { JSONArray(store.get(REMOVED).ifBlank { "[]" }) }.getOrDefault(JSONArray())
        .let { removed -> (0 until removed.length()).map(removed::optString).toSet() }

    /**
     * When the ACCOUNT slot is empty, the token's own tag names the account.
     */
    private fun revision(token: String) = store.get(ACCOUNT).ifBlank { tag(token) }

    private fun headers(token: String) = mapOf(
        "Content-Type" to "application/json",
        "trakt-api-version" to "2",
        "trakt-api-key" to store.get(CLIENT_ID),
    ) + if (token.isBlank()) emptyMap() else mapOf("Authorization" to "Bearer $token")

    private fun items(path: String) = TrackerJson.objects(array(path)).mapNotNull(TrackerJson::entry)

    /**
     * A blank response reads as an empty array. Reads are cached by default only under the CACHED
     * prefixes.
     */
    private fun array(path: String, cached: Boolean = CACHED.any(path::startsWith)) = JSONArray(call(path, cached = cached).ifBlank { "[]" })

    /**
     * One request for the account [token] names. An expired token (401) is refreshed once and the
     * request repeated; a write empties the read cache, which keeps the fan-out reads ([CACHED]).
     */
    private fun call(path: String, method: String = "GET", body: JSONObject? = null, token: String = store.get(ACCESS_TOKEN), cached: Boolean = false): String {
        val account = revision(token)
        // The account revision is part of the key, so two accounts never share cached replies.
        val key = "$account $path"
        if (cached) cache[key]?.let { return it }
        val text = try {
            transport(BASE + path, method, headers(token), body)
        } catch (e: ApiException) {
            // Without a token there is nothing to refresh, so the 401 is thrown as is.
            if (e.code != 401 || token.isBlank()) throw e
            // Retried once only; a second 401 propagates.
            transport(BASE + path, method, headers(refresh(token, account)), body)
        }
        // Any write, including a retried one, empties the whole cache; a GET is stored only when
        // [cached].
        if (method != "GET") cache.clear() else if (cached) cache[key] = text
        return text
    }

    /** The new token for [expired], or the one another request refreshed it to, on [account] only. */
    private fun refresh(expired: String, account: String): String = synchronized(lock) {
        val current = store.get(ACCESS_TOKEN)
        // Another request already refreshed this token; its replacement is used only if it belongs
        // to the same account.
        if (current != expired) {
            if (current.isBlank() || revision(current) != account) throw ApiException(401, "The WeTrakr account changed. Try again.")
            return current
        }
        // Runs inside the lock, so concurrent 401s cause a single refresh.
        val data = JSONObject(transport("$BASE/oauth/token", "POST", headers(""), JSONObject()
            .put("refresh_token", store.get(REFRESH_TOKEN)).put("client_id", store.get(CLIENT_ID))
            .put("client_secret", store.get(CLIENT_SECRET)).put("redirect_uri", "urn:ietf:wg:oauth:2.0:oob")
            .put("grant_type", "refresh_token")))
        // The account revision stays: it names the account, not the token.
        store.put(mapOf(ACCESS_TOKEN to data.getString("access_token"), REFRESH_TOKEN to data.getString("refresh_token"), ACCOUNT to account))
        data.getString("access_token")
    }

    companion object {
        private const val BASE = "https://api.trakt.tv"
        private const val CLIENT_ID = "wetrakr.client_id"
        private const val ACCESS_TOKEN = "wetrakr.access_token"
        private const val REFRESH_TOKEN = "wetrakr.refresh_token"
        private const val SCROBBLE = "wetrakr.scrobble"
        private const val SCROBBLE_REVISION = "wetrakr.scrobble_revision"
        private const val REMOVED = "wetrakr.removed"
        private const val CLIENT_SECRET = "wetrakr.client_secret"
        private const val ACCOUNT = "wetrakr.account"
        // A stop at or past this percent is a play, as the service counts it.
        private const val WATCHED = 80.0
        private const val UP_NEXT = 12
        private const val PREVIEW = 10
        // The reads the home rows fan out to; kept until a write, new account activity or refreshCaches.
        private val CACHED = listOf("/users/", "/lists/", "/shows/")
        /**
         * Process-wide and shared by every instance; keys carry the account revision.
         */
        private val cache = java.util.concurrent.ConcurrentHashMap<String, String>()
        @Volatile private var activity = ""
        private val ACTIONS = setOf("start", "pause", "stop")
        private val IMDB_ID = Regex("tt[0-9]{5,12}")

        /**
         * 64 lowercase hex characters.
         */
        private fun tag(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
