/*
 * Talks to the Offcloud HTTP API for one stored account: it validates and saves an API key, checks
 * which torrent hashes are cached, lists the cloud library, and turns a torrent source into a list
 * of HTTPS playback files. Every public operation reads the key once, does its network calls with
 * that key, and then calls checkCurrent so that results are dropped if the key was replaced or
 * removed meanwhile. Key and transfer state live in an OffcloudAccount and are read and written
 * only under the shared lock. prepare either uses the instant cache path or creates, or reuses, a
 * cloud transfer and polls its status.
 */
package dev.pov.tv.data

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Transport, clock and sleep are parameters so the network and polling timing can be replaced;
 * transport receives path, key, optional body and method, and returns the raw response text.
 */
class OffcloudApi(
    private val account: OffcloudAccount,
    private val transport: (String, String, JSONObject?, String) -> String = { p, k, b, m -> offcloudRequest(p, k, b, m) },
    private val now: () -> Long = System::nanoTime,
    private val pause: (Long) -> Unit = { Thread.sleep(it) }
) {
    // Adapts a SecureStore to OffcloudAccount; transfers default to an empty JSON object, and save
    // writes the key and the hash-to-request-id map together in a single putAll.
    constructor(store: SecureStore) : this(object : OffcloudAccount {
        override fun key(): String = store["offcloud.key"]
        override fun transfers(): JSONObject = JSONObject(store["offcloud.transfers", "{}"])
        override fun save(key: String, transfers: JSONObject) {
            store.putAll(mapOf("offcloud.key" to key, "offcloud.transfers" to transfers.toString()))
        }
    })

    fun connected(): Boolean = synchronized(lock) { account.key().isNotBlank() }
    fun owns(prepared: PreparedSource.OffcloudFiles): Boolean = synchronized(lock) { ownsTag(prepared.accountTag) }
    // Accounts are matched by the SHA-256 tag of the key, so an item tagged under an earlier key
    // is rejected after reconnecting with a different one.
    fun ownsTag(accountTag: String): Boolean = synchronized(lock) {
        account.key().isNotBlank() && tag(account.key()) == accountTag
    }

    fun cloud(): List<OffcloudDownload> {
        val credential = credential()
        // Ids are checked before the key is rechecked, because the network call runs outside the
        // lock.
        val raw = call("cloud/history", credential, method = "GET") as? JSONArray
            ?: throw IllegalStateException("Offcloud did not return your cloud library.")
        checkCurrent(credential)
        val downloads = mutableListOf<OffcloudDownload>()
        for (index in 0 until raw.length()) {
            val item = raw.optJSONObject(index) ?: continue
            // Entries without a well-formed request id are skipped, since the id is later put into
            // a request path.
            val id = item.optString("requestId").takeIf { REQUEST_ID.matches(it) } ?: continue
            downloads += OffcloudDownload(
                id = id,
                name = item.optString("fileName").ifBlank { "Cloud download" },
                status = item.optString("status"),
                accountTag = tag(credential)
            )
        }
        return downloads
    }

    fun cloudFiles(download: OffcloudDownload): List<OffcloudFile> {
        val credential = credential()
        // Runs before any request, so a download listed under another account never reaches the
        // network.
        check(ownsTag(download.accountTag)) { "The Offcloud account changed. Refresh your cloud library." }
        require(REQUEST_ID.matches(download.id)) { "Invalid Offcloud transfer identifier." }
        val files = parseFiles(call("cloud/explore/${download.id}", credential, method = "GET"))
            .filter { VIDEO.containsMatchIn(it.name) }
        checkCurrent(credential)
        return files
    }

    fun setApiKey(value: String, cancelled: () -> Boolean = { false }) {
        val key = value.trim()
        // Accepts 8 to 512 characters with no whitespace or control characters; an 8-character key
        // passes, a 7-character one fails.
        require(key.length in 8..512 && key.none { it.isWhitespace() || it.isISOControl() }) { "Enter your Offcloud API key." }
        // Validation runs over the network without holding the lock, so the key seen before it is
        // compared again afterwards, and the save is skipped if another thread changed it.
        val previous = synchronized(lock) { account.key() }
        val info = call("account/info", key, method = "GET") as? JSONObject
        check(info?.optString("user_id")?.isNotBlank() == true) { "Offcloud could not validate this API key." }
        synchronized(lock) {
            check(!cancelled()) { "Offcloud connection cancelled." }
            check(account.key() == previous) { "The Offcloud account changed. Please try again." }
            // Saved transfers are kept only when the same key is entered again; a new key starts
            // with an empty map.
            val state = if (previous == key) account.transfers() else JSONObject()
            account.save(key, state)
        }
    }

    fun disconnect() = synchronized(lock) { account.save("", JSONObject()) }

    fun cached(hashes: List<String>): Set<String> {
        if (hashes.isEmpty()) return emptySet()
        val credential = credential()
        val body = JSONObject()
            .put("urls", JSONArray(hashes.map { "magnet:?xt=urn:btih:$it" }))
            .put("includeFiles", false)
        val array = call("cache/info", credential, body) as? JSONArray
            ?: throw IllegalStateException("Offcloud returned an unreadable cache response.")
        // Results are matched to hashes by position, so the counts must agree.
        check(array.length() == hashes.size) { "Offcloud cache availability is unknown." }
        checkCurrent(credential)
        return hashes.filterIndexedTo(mutableSetOf()) { index, _ -> array.optJSONObject(index)?.optBoolean("cached", false) == true }
    }

    fun prepare(source: SourceItem, identity: PlaybackIdentity): PreparedSource.OffcloudFiles {
        val hash = source.infoHash.lowercase()
        require(hash.matches(Regex("[a-f0-9]{40}"))) { "This source has no valid torrent hash." }
        val credential = credential()
        val isCached = cached(listOf(hash)).contains(hash)
        checkCurrent(credential)
        val cachedParts = if (isCached) {
            parseFiles(call("cache/download", credential, JSONObject().put("url", "magnet:?xt=urn:btih:$hash")))
        } else {
            // A source listed as cached that now misses the cache is refused instead of silently
            // starting a cloud download.
            check(!source.cached) { "This source is no longer cached. Refresh sources before starting a cloud download." }
            // transferLock makes the lookup and creation of a transfer for a hash happen one
            // thread at a time, so two concurrent prepares for the same hash reuse one request id;
            // lock is taken inside it, never the other way round.
            val requestId = synchronized(transferLock) {
                checkCurrent(credential)
                synchronized(lock) { account.transfers().optString(hash) }.ifBlank {
                    val payload = call("cloud", credential, JSONObject().put("url", "magnet:?xt=urn:btih:$hash")) as? JSONObject
                        ?: throw IllegalStateException("Offcloud did not return a transfer.")
                    payload.optString("requestId").also {
                        require(REQUEST_ID.matches(it)) { "Offcloud did not return a valid transfer identifier." }
                        synchronized(lock) {
                            check(account.key() == credential) { "The Offcloud account changed. Please try again." }
                            // The request id is saved under the hash so that later calls reuse
                            // this transfer instead of creating another.
                            account.save(credential, account.transfers().put(hash, it))
                        }
                    }
                }
            }
            require(REQUEST_ID.matches(requestId)) { "The saved Offcloud transfer identifier is invalid." }
            // 20 seconds, measured with the nanosecond clock
            val deadline = now() + 20_000_000_000L
            while (!Thread.currentThread().isInterrupted) {
                checkCurrent(credential)
                val payload = call("cloud/status", credential, JSONObject().put("requestId", requestId)) as? JSONObject
                    ?: throw IllegalStateException("Offcloud returned an unreadable status.")
                // The status may sit inside a nested "status" object or at the top level of the
                // payload.
                val status = (payload.optJSONObject("status") ?: payload).optString("status").lowercase()
                when (status) {
                    "downloaded" -> {
                        val files = parseFiles(call("cloud/explore/$requestId", credential, method = "GET"))
                        val videos = EpisodeFilename.choices(files.map { VideoCandidate(it.id, it.name, it.size) }, source.title, identity)
                        checkCurrent(credential)
                        // Keeps the files whose ids the episode chooser returned, in their
                        // original order.
                        val selected = files.filter { file -> videos.any { it.id == file.id } }
                        return PreparedSource.OffcloudFiles(requestId, selected, identity, EpisodeFilename.preferredId(videos, source.title), tag(credential))
                    }
                    "failed", "canceled", "error", "cancelled" -> {
                        // The failed transfer is forgotten, so a retry starts a new one.
                        synchronized(lock) {
                            val transfers = account.transfers()
                            // The entry is removed only when it still maps to this request id and
                            // the key is unchanged, so a newer transfer saved by another thread
                            // survives.
                            if (account.key() == credential && transfers.remove(hash) == requestId) account.save(credential, transfers)
                        }
                        throw IllegalStateException(
                            "This Offcloud transfer failed. Check it on offcloud.com, then retry or choose another source."
                        )
                    }
                    "downloading", "queued", "processing", "created" -> {
                        if (now() < deadline) {
                            pause(1_500)
                            // The deadline is checked again after sleeping, so a pause that
                            // crosses it ends the loop without another poll.
                            if (now() < deadline) continue
                        }
                        throw IllegalStateException("This download is still processing in Offcloud. Wait for it to finish, then select this source again; POV will reuse the same transfer.")
                    }
                    else -> throw IllegalStateException("Offcloud returned an unknown download status. Check your cloud account.")
                }
            }
            // Reached only when the thread is interrupted between polls.
            throw InterruptedException("Source preparation cancelled.")
        }
        val files = EpisodeFilename.choices(cachedParts.map { VideoCandidate(it.id, it.name, it.size) }, source.title, identity)
        checkCurrent(credential)
        return PreparedSource.OffcloudFiles(null, cachedParts.filter { part -> files.any { it.id == part.id } }, identity, EpisodeFilename.preferredId(files, source.title), tag(credential))
    }

    private fun credential(): String = synchronized(lock) { account.key() }.also {
        check(it.isNotBlank()) { "Connect Offcloud in Settings first." }
    }

    // Called after network calls so that data fetched with an old key is never returned.
    private fun checkCurrent(key: String) = synchronized(lock) {
        check(account.key() == key) { "The Offcloud account changed. Please try again." }
    }

    // Parses the response text into a JSON value; an ApiException passes through unchanged, while
    // any other transport or parse failure becomes one generic error.
    private fun call(path: String, key: String, body: JSONObject? = null, method: String = "POST"): Any {
        val value = try {
            JSONTokener(transport(path, key, body, method)).nextValue()
        } catch (e: ApiException) {
            throw e
        } catch (_: Exception) {
            throw IllegalStateException("Offcloud returned an unreadable response.")
        }
        val response = value as? JSONObject
        // An "error" field counts only when it is present, not false, not null and not blank;
        // {"error": false} or {"error": ""} passes through.
        if (response?.has("error") == true && response.opt("error") != false && !response.isNull("error") && response.optString("error").isNotBlank()) {
            throw IllegalStateException("Offcloud could not complete the request. Check your API key, account, and selected download.")
        }
        if (response?.optString("not_available")?.isNotBlank() == true) {
            throw IllegalStateException("Your Offcloud account does not currently allow this download. Check your plan or usage limits.")
        }
        return value
    }

    companion object {
        /**
         * Both locks live in the companion object, so they are shared by every instance in the
         * process.
         */
        private val lock = Any(); private val transferLock = Any()
        private val REQUEST_ID = Regex("[A-Za-z0-9_-]{1,128}")
        private val VIDEO = Regex("(?i)\\.(mkv|mp4|m4v|avi|mov|ts|m2ts|mts|webm|mpg|mpeg|wmv|flv)$")

        // Hex SHA-256 of the API key, used to tell accounts apart.
        private fun tag(key: String): String =
            MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }

        internal fun offcloudRequest(path: String, key: String, body: JSONObject?, method: String): String {
            // Only explore requests ask for the detailed format.
            val query = if (path.startsWith("cloud/explore/")) "?format=detailed" else ""
            return Net.raw("https://offcloud.com/api/$path$query", method, mapOf("Authorization" to "Bearer $key"), body)
        }
        internal fun parseFiles(payload: Any): List<OffcloudFile> {
            val array = when (payload) {
                is JSONArray -> payload
                is JSONObject -> payload.optJSONArray("files")
                else -> null
            } ?: throw IllegalStateException("Offcloud did not return a file list.")
            val safe = (0 until array.length()).map { index ->
                val entry = array.optJSONObject(index)
                // An entry may be an object with a url field or a bare string; an object without a
                // url yields an empty string, which has no scheme and is rejected.
                val raw = entry?.optString("url") ?: array.optString(index)
                val uri = runCatching { URI(raw) }.getOrNull()
                if (uri == null || uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null) {
                    throw IllegalArgumentException("Offcloud returned an unsupported playback link.")
                }
                val provided = entry?.let { (it.optString("name").ifBlank { it.optString("path") }) }.orEmpty()
                val name = provided.ifBlank {
                    // A plus sign is escaped first so URLDecoder keeps it instead of turning it
                    // into a space: a path ending in a+b.mkv gives the name a+b.mkv.
                    runCatching { URLDecoder.decode(uri.rawPath.substringAfterLast('/').replace("+", "%2B"), "UTF-8") }.getOrDefault("Video")
                }
                // The id is the entry's position in the response, so ids can have gaps after
                // duplicates are removed.
                OffcloudFile(index.toLong(), name, entry?.optLong("size", 0L) ?: 0L, raw)
            }
            val seen = HashSet<String>()
            // Duplicate URLs are dropped, keeping the first occurrence.
            return safe.filter { seen.add(it.url) }
        }
    }
}
