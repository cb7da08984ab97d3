/*
 * Keeps a short list of recently played stream links, one per title, stored as a single JSON array
 * string under one key through the injected get and put functions. save puts the new link first
 * and drops any older entry for the same title, and write keeps the first 40. Each link records a
 * SHA-256 hex digest of the service credential at save time. find returns a link only while that
 * digest still matches the current credential. Reads drop entries older than a day, dated in the
 * future, or with unusable URLs, and one shared lock serialises every read-modify-write.
 */
package dev.pov.tv.data

import java.net.URI
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class LastPlayedLinks(
    private val get: (String) -> String,
    private val put: (String, String) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Reads and writes through the store, keeping the system clock.
     */
    constructor(store: SecureStore) : this({ store.get(it) }, store::put)

    data class Link(
        val identity: PlaybackIdentity,
        val url: String,
        val key: String,
        val service: String?,
        val account: String,
        val savedAt: Long,
        val name: String = "",
        val size: Long? = null,
        val headers: Map<String, String> = emptyMap(),
    )

    /**
     * Entries match on this string, so identities with equal type, imdbId, season and episode
     * replace each other.
     */
    private fun token(identity: PlaybackIdentity) =
        "${identity.type}:${identity.imdbId}:${identity.season}:${identity.episode}"

    /**
     * A null service gives "direct". An unknown id or a blank credential gives "", which save
     * refuses and find never matches.
     */
    private fun account(service: String?): String =
        when {
            service == null -> "direct"
            service !in DebridServices.IDS -> ""
            else -> get(DebridServices.credential(service))
                .takeIf { it.isNotBlank() }
                ?.let {
                    // The 0xff mask and "%02x" turn each signed byte into two lowercase hex
                    // digits, 64 characters in all.
                    MessageDigest.getInstance("SHA-256")
                        .digest(it.toByteArray(Charsets.UTF_8))
                        .joinToString("") { b -> "%02x".format(b.toInt() and 0xff) }
                }
                .orEmpty()
        }

    /** A stable derivative of the active credential. Losing it revokes the link. */
    fun scope(service: String?): String = account(service)

    /**
     * Any parse failure, such as a malformed array or a missing required field, empties the whole
     * list. The final filter uses a strict bound, so an entry exactly 86,400,000 ms old is
     * dropped.
     */
    private fun entries(): List<Link> = runCatching {
        val array = JSONArray(get(STORAGE).ifBlank { "[]" })
        (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            Link(
                identity = PlaybackIdentity.fromJson(item.getJSONObject("identity")),
                url = item.getString("url"),
                key = item.getString("key"),
                service = item.optString("service").takeIf { it.isNotBlank() },
                account = item.getString("account"),
                savedAt = item.getLong("savedAt"),
                name = item.optString("name"),
                size = item.optLong("size").takeIf { it > 0L },
                headers = item.optJSONObject("headers")?.let { h ->
                    h.keys().asSequence().associateWith { h.getString(it) }
                }.orEmpty(),
            )
        }.filter { it.savedAt <= now() && now() - it.savedAt < DAY && it.url.secure() }
    }.getOrDefault(emptyList())

    fun find(identity: PlaybackIdentity): Link? = synchronized(lock) {
        entries().firstOrNull {
            // The account is recomputed from the entry's own service. After a credential change
            // the entry still stays in storage, but find skips it.
            token(it.identity) == token(identity) &&
                it.account.isNotBlank() &&
                it.account == account(it.service)
        }
    }

    fun save(
        identity: PlaybackIdentity,
        url: String,
        key: String,
        service: String?,
        expectedAccount: String? = null,
        name: String = "",
        size: Long? = null,
        headers: Map<String, String> = emptyMap(),
    ) {
        synchronized(lock) {
            // The identity must have an imdbId of "tt" plus 5–12 digits.
            if (!url.secure() || !Regex("tt[0-9]{5,12}").matches(identity.imdbId)) return
            val current = account(service).takeIf {
                // A caller can pass a scope() value captured earlier. If the credential changed
                // since then, the save is dropped.
                it.isNotBlank() && (expectedAccount == null || expectedAccount == it)
            } ?: return
            // Newest first, so the 40-item cap drops the oldest. The name is cut to 4000
            // characters.
            write(
                listOf(
                    Link(
                        identity,
                        url,
                        key,
                        service,
                        current,
                        now(),
                        name.take(4000),
                        size?.takeIf { it > 0L },
                        headers,
                    )
                ) + entries().filterNot { token(it.identity) == token(identity) },
            )
        }
    }

    fun remove(identity: PlaybackIdentity) {
        synchronized(lock) {
            // Writing back also removes expired or rejected entries from storage.
            write(entries().filterNot { token(it.identity) == token(identity) })
        }
    }

    private fun write(items: List<Link>) {
        put(
            STORAGE,
            JSONArray().apply {
                items.take(40).forEach { item ->
                    put(
                        JSONObject()
                            .put("identity", item.identity.toJson())
                            .put("url", item.url)
                            .put("key", item.key)
                            .put("service", item.service.orEmpty())
                            .put("account", item.account)
                            .put("savedAt", item.savedAt)
                            .put("name", item.name)
                            .also { o ->
                                item.size?.let { o.put("size", it) }
                                // Empty header maps are left out, and entries reads them back as
                                // empty.
                                if (item.headers.isNotEmpty()) o.put("headers", JSONObject(item.headers))
                            },
                    )
                }
            }.toString(),
        )
    }

    /**
     * Unparseable strings count as insecure, as do URLs without a host or with user info.
     */
    private fun String.secure(): Boolean = runCatching {
        val uri = URI(this)
        (uri.scheme == "https" || uri.scheme == "http") &&
            !uri.host.isNullOrBlank() && uri.userInfo == null
    }.getOrDefault(false)

    companion object {
        private const val STORAGE = "playback.last_links"
        private const val DAY = 24L * 60L * 60L * 1000L
        // Lives in the companion, so all instances share it.
        private val lock = Any()
    }
}
