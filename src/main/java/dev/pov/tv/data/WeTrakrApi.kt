package dev.pov.tv.data

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * WeTrakr client speaking the public Trakt API v2. Only the playback-session members are live in
 * this form; the rest arrive with the full tracker.
 */
class WeTrakrApi(
    private val store: WeTrakrCredentials,
    private val transport: (String, String, Map<String, String>, JSONObject?) -> String = Net::raw,
) : Tracker {
    constructor(secureStore: SecureStore) : this(
        object : WeTrakrCredentials {
            override fun get(key: String) = secureStore.get(key)
            override fun put(values: Map<String, String>) = secureStore.putAll(values)
        },
    )

    override val name: String = "WeTrakr"

    private val lock = Any()

    override fun connected(): Boolean = store.get(ACCESS_TOKEN).isNotBlank()

    /** The SHA-256 tag of the stored access token, or "" when no account is connected. */
    override fun accountRevision(): String = store.get(ACCESS_TOKEN).takeIf(String::isNotBlank)?.let(::tag).orEmpty()

    override fun disconnect() {
        // The scrobble revision is kept, so an entry queued before a reconnect can never match a
        // counter that started over.
        synchronized(lock) { store.put(mapOf(ACCESS_TOKEN to "", REFRESH_TOKEN to "", REMOVED to "")) }
    }

    /** Lifts an earlier removal from Continue Watching, since the title is being played again. */
    override fun allowPlayback(identity: PlaybackIdentity) {
        synchronized(lock) {
            val removed = runCatching { JSONArray(store.get(REMOVED).ifBlank { "[]" }) }.getOrDefault(JSONArray())
            val kept = (0 until removed.length()).map(removed::optString).filter { it != identity.imdbId }
            // The slot is written only when the identity was actually hidden.
            if (kept.size != removed.length()) store.put(mapOf(REMOVED to JSONArray(kept).toString()))
        }
    }

    /** Scrobbling is on by default once connected; only an explicit "false" turns it off. */
    override fun scrobblingEnabled(): Boolean = connected() && store.get(SCROBBLE) != "false"

    override fun setScrobblingEnabled(enabled: Boolean) {
        synchronized(lock) {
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
        if (token.isBlank() || clientId.isBlank() || tag(token) != revision) return false
        if (expectedScrobbleRevision != scrobbleRevision() || !scrobblingEnabled()) return false
        if (!IMDB_ID.matches(identity.imdbId) || !percent.isFinite()) return false
        val ids = JSONObject().put("ids", JSONObject().put("imdb", identity.imdbId))
        val body = JSONObject().put("progress", percent.coerceIn(0.0, 100.0))
        when {
            identity.type == "movie" -> body.put("movie", ids)
            identity.type == "series" && identity.episode > 0 -> body.put("show", ids)
                .put("episode", JSONObject().put("season", identity.season).put("number", identity.episode))
            else -> return false
        }
        // Net fails with ApiException on anything but 2xx, so reaching the return means accepted.
        transport(
            "$BASE/scrobble/$action",
            "POST",
            mapOf(
                "Content-Type" to "application/json",
                "trakt-api-version" to "2",
                "trakt-api-key" to clientId,
                "Authorization" to "Bearer $token",
            ),
            body,
        )
        return true
    }

    override fun startDeviceAuth(): DeviceAuth = throw NotImplementedError("Trackers")
    override fun pollDeviceAuth(auth: DeviceAuth): Boolean = throw NotImplementedError("Trackers")
    override fun cancelDeviceAuth(auth: DeviceAuth?): Unit = throw NotImplementedError("Trackers")
    override fun continueWatching(): List<Pair<PlaybackIdentity, Double>> = throw NotImplementedError("Trackers")
    override fun removeContinueWatching(identity: PlaybackIdentity, revision: String): Unit =
        throw NotImplementedError("Trackers")
    override fun nextEpisodes(): List<PlaybackIdentity> = throw NotImplementedError("Trackers")
    override fun lists(): List<Pair<String, String>> = throw NotImplementedError("Trackers")
    override fun listItems(id: String): List<MediaItemData> = throw NotImplementedError("Trackers")
    override fun removeListItem(listId: String, identity: PlaybackIdentity): Unit = throw NotImplementedError("Trackers")
    override fun watchlist(type: String): List<MediaItemData> = throw NotImplementedError("Trackers")
    override fun setWatchlist(identity: PlaybackIdentity, add: Boolean): Unit = throw NotImplementedError("Trackers")
    override fun watched(): WatchedState = throw NotImplementedError("Trackers")
    override fun watchedStamp(): String = throw NotImplementedError("Trackers")
    override fun refreshCaches(): Unit = throw NotImplementedError("Trackers")
    override fun likedLists(): List<Pair<String, String>> = throw NotImplementedError("Trackers")
    override fun likedListPreview(id: String): List<MediaItemData> = throw NotImplementedError("Trackers")
    override fun likedListItems(id: String): List<MediaItemData> = throw NotImplementedError("Trackers")
    override fun markWatched(identity: PlaybackIdentity): Unit = throw NotImplementedError("Trackers")
    override fun restoreProgress(
        identity: PlaybackIdentity,
        percent: Double,
        action: String,
        timestamp: String,
        revision: String,
        expectedScrobbleRevision: String,
    ): Boolean = throw NotImplementedError("Trackers")

    companion object {
        private const val BASE = "https://api.trakt.tv"
        private const val CLIENT_ID = "wetrakr.client_id"
        private const val ACCESS_TOKEN = "wetrakr.access_token"
        private const val REFRESH_TOKEN = "wetrakr.refresh_token"
        private const val SCROBBLE = "wetrakr.scrobble"
        private const val SCROBBLE_REVISION = "wetrakr.scrobble_revision"
        private const val REMOVED = "wetrakr.removed"
        private val ACTIONS = setOf("start", "pause", "stop")
        private val IMDB_ID = Regex("tt[0-9]{5,12}")

        private fun tag(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
