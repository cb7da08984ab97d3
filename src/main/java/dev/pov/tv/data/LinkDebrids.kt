/*
 * Checks and stores per-service debrid API keys, then turns a 40-character hex torrent hash into a
 * list of playable files through one of four service APIs. setKey proves a key with a live account
 * request before saving it. prepare reads the stored key, runs the service-specific add and poll
 * step, narrows the files with EpisodeFilename.choices, and stamps the result with a SHA-256 tag
 * of the key. streamUrl later compares that tag with the key stored at that moment before
 * resolving a link, so a key replaced between the two calls is refused. All network traffic goes
 * through the injected transport, and polling uses the injected clock and pause.
 */
package dev.pov.tv.data

import java.net.URI
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connects debrid accounts by API key and resolves torrent hashes into HTTPS playback links.
 */
class LinkDebrids(
    private val keyFor: (String) -> String,
    private val saveKey: (String, String) -> Unit,
    private val transport: LinkTransport = LinkTransport.NET,
    private val now: () -> Long = System::nanoTime,
    private val pause: (Long) -> Unit = { Thread.sleep(it) },
) {
    // Keys are read and written in the store under the entry name DebridServices.credential gives
    // for each service id; transport, clock and pause keep their defaults.
    constructor(store: SecureStore) : this(
        keyFor = { store.get(DebridServices.credential(it)) },
        saveKey = { service, key -> store.put(DebridServices.credential(service), key) },
    )

    // A blank stored key, including the empty string that disconnect writes, counts as not
    // connected.
    fun connected(service: String): Boolean = keyFor(service).isNotBlank()

    // The cancelled callback is checked before validation and again after it, so a cancellation
    // during the network check prevents the save; either way the method returns quietly without
    // storing anything.
    fun setKey(service: String, value: String, cancelled: () -> Boolean = { false }) {
        if (cancelled()) return
        require(service in IDS)
        val key = value.trim()
        // After trimming, the key must be 8 to 512 characters with no whitespace or control
        // characters; otherwise an IllegalArgumentException carries the prompt message.
        require(key.length in 8..512 && key.none { it.isWhitespace() || it.isISOControl() }) {
            "Enter your ${DebridServices.name(service)} API key."
        }
        // A false validation result raises IllegalStateException, while transport or parse errors
        // from validate propagate unchanged.
        check(validate(service, key)) { "${DebridServices.name(service)} could not validate this API key." }
        if (cancelled()) return
        saveKey(service, key)
    }

    fun disconnect(service: String) {
        require(service in IDS)
        // An empty key is what connected, credential and ownsTag all treat as absent.
        saveKey(service, "")
    }

    /** True when the tag is the hash of the key currently stored for the service. */
    fun ownsTag(service: String, tag: String): Boolean =
        service in IDS && keyFor(service).takeIf(String::isNotBlank)?.let { Companion.tag(it) } == tag

    /** Returns only the supplied hashes that the service currently confirms are cached. */
    fun cached(service: String, hashes: List<String>): Set<String> {
        // Only Premiumize is asked; any other service, or an empty list, returns an empty set
        // without a request.
        if (service != "premiumize" || hashes.isEmpty()) return emptySet()
        val key = credential(service)
        // Hashes become repeated items[] parameters, so two hashes a and b give
        // items[]=a&items[]=b.
        val query = hashes.joinToString("&") { "items[]=$it" }
        val data = json(transport.get(premiumizeUrl("cache/check?$query", key), emptyMap()))
        premiumizeOk(data)
        val response = data.optJSONArray("response")
            ?: error("Premiumize cache availability is unknown.")
        // Answers are matched to hashes by position, so a length mismatch fails the call instead
        // of pairing wrongly.
        if (response.length() != hashes.size) error("Premiumize cache availability is unknown.")
        // A hash is kept only where its position holds true; a missing or non-boolean entry reads
        // as false.
        return hashes.mapIndexedNotNull { index, hash ->
            hash.takeIf { response.optBoolean(index, false) }
        }.toSet()
    }

    fun prepare(service: String, source: SourceItem, identity: PlaybackIdentity): PreparedSource.Links? {
        // Lowercasing comes before the check, so uppercase hex is accepted and the service always
        // receives lowercase.
        val hash = source.infoHash.lowercase()
        require(HASH.matches(hash)) { "This source has no valid torrent hash." }
        val key = credential(service)
        // Each helper returns null when the torrent is not usable now (not ready, not downloaded,
        // no files), and prepare passes that null on; transport and service errors are thrown
        // instead.
        val files = when (service) {
            "realdebrid" -> realDebrid(key, hash, source, identity)
            "alldebrid" -> allDebrid(key, hash)
            "premiumize" -> premiumize(key, hash)
            "debridlink" -> debridLink(key, hash)
            else -> error("Unknown debrid service.")
        } ?: return null
        // choices throwing IllegalStateException means no suitable video, which yields null rather
        // than an error.
        val preferred = try {
            EpisodeFilename.choices(files.map { VideoCandidate(it.id, it.name, it.size) }, source.title, identity)
        } catch (_: IllegalStateException) { return null }
        // The key is read again after the slow service calls; if it changed meanwhile, the files
        // belong to the earlier account and the result is refused.
        if (keyFor(service) != key) error("The ${DebridServices.name(service)} account changed. Please try again.")
        // Only files whose id appears among the preferred choices are kept, in the service's
        // order.
        val accepted = files.filter { file -> preferred.any { it.id == file.id } }
        // The tag is the SHA-256 hex of the key actually used, which streamUrl checks through
        // ownsTag.
        return PreparedSource.Links(service, accepted, identity, EpisodeFilename.preferredId(preferred, source.title), tag(key))
    }

    fun streamUrl(prepared: PreparedSource.Links, file: DebridFile): String {
        // ownsTag is false both when the key was replaced and when it was cleared, so either case
        // asks for the source to be selected again.
        check(ownsTag(prepared.service, prepared.accountTag)) {
            "The ${DebridServices.name(prepared.service)} account changed. Select the source again."
        }
        val key = credential(prepared.service)
        // Real-Debrid and AllDebrid need an unlock request to get a direct URL; the other
        // services' files already carry the link found during prepare.
        val resolved = when (prepared.service) {
            "realdebrid" ->
                json(transport.form("POST", "$REAL_DEBRID/unrestrict/link", bearer(key), listOf("link" to file.link)))
                    .optString("download")
            "alldebrid" -> {
                val data = allDebridData(
                    transport.get("$ALL_DEBRID/v4/link/unlock?agent=$AGENT&link=${Net.encode(file.link)}", bearer(key)),
                )
                // A successful unlock without a link yet is reported as still preparing rather
                // than as a failure.
                data.optString("link").ifBlank {
                    error("AllDebrid is still preparing this file. Try again in a moment.")
                }
            }
            else -> file.link
        }
        // Every result, including links passed through unchanged, must be HTTPS with a host and no
        // user info; a blank Real-Debrid download field fails here too.
        require(resolved.isHttps()) {
            "${DebridServices.name(prepared.service)} did not return a supported HTTPS playback link."
        }
        return resolved
    }

    private fun <T> waitFor(limitMs: Long, attempt: () -> T?): T? {
        // The deadline is in nanoseconds, so limitMs 4000 adds 4,000,000,000 to now().
        val deadline = now() + limitMs * 1_000_000L
        while (!Thread.currentThread().isInterrupted) {
            // attempt runs before the deadline check, so it runs at least once; with instant
            // requests a 4-second limit gives attempts at 0, 700, up to 4200 ms, seven in all.
            attempt()?.let { return it }
            if (now() >= deadline) return null
            pause(700L)
        }
        // Interruption ends the wait with InterruptedException rather than null, keeping
        // cancellation distinct from a timeout.
        throw InterruptedException("Source preparation cancelled.")
    }

    // Each service is asked for account details with the key; an unknown id gives false, though
    // setKey has already rejected such ids.
    private fun validate(service: String, key: String): Boolean = when (service) {
        "realdebrid" -> json(transport.get("$REAL_DEBRID/user", bearer(key))).has("id")
        "alldebrid" -> allDebridData(transport.get("$ALL_DEBRID/v4/user?agent=$AGENT", bearer(key))).optJSONObject("user") != null
        "premiumize" -> json(transport.get(premiumizeUrl("account/info", key), emptyMap())).optString("status") == "success"
        "debridlink" -> json(transport.get("$DEBRID_LINK/account/infos", bearer(key))).optBoolean("success")
        else -> false
    }

    private fun realDebrid(
        key: String,
        hash: String,
        source: SourceItem,
        identity: PlaybackIdentity,
    ): List<DebridFile>? {
        val headers = bearer(key)
        val id = json(
            transport.form("POST", "$REAL_DEBRID/torrents/addMagnet", headers, listOf("magnet" to magnet(hash))),
        ).optString("id")
        // The id must fit TORRENT_ID because it is placed directly into later URL paths.
        check(TORRENT_ID.matches(id)) { "Real-Debrid did not accept this link." }
        // A failure while building the returned files leaves the torrent in place.
        var linksRead = false
        try {
            // Polls until the torrent leaves magnet_conversion; a timeout deletes the torrent and
            // returns null.
            var info = waitFor(4_000L) {
                json(transport.get("$REAL_DEBRID/torrents/info/$id", headers)).takeUnless {
                    it.optString("status") == "magnet_conversion"
                }
            } ?: run { deleteTorrent(id, headers); return null }
            // Here the files are narrowed with EpisodeFilename.choices and only those ids are sent
            // to selectFiles as a comma list such as 3,7.
            if (info.optString("status") == "waiting_files_selection") {
                val torrentFiles = info.optJSONArray("files") ?: run { deleteTorrent(id, headers); return null }
                val candidates = (0 until torrentFiles.length()).mapNotNull(torrentFiles::optJSONObject).map {
                    VideoCandidate(it.optLong("id"), it.optString("path"), it.optLong("bytes"))
                }
                val selected = try {
                    EpisodeFilename.choices(candidates, source.title, identity)
                } catch (_: IllegalStateException) {
                    deleteTorrent(id, headers)
                    return null
                }
                transport.form(
                    "POST",
                    "$REAL_DEBRID/torrents/selectFiles/$id",
                    headers,
                    listOf("files" to selected.joinToString(",") { it.id.toString() }),
                )
                // Polls again until neither pre-selection status remains, with the same timeout
                // cleanup.
                info = waitFor(4_000L) {
                    json(transport.get("$REAL_DEBRID/torrents/info/$id", headers)).takeUnless {
                        it.optString("status") == "waiting_files_selection" || it.optString("status") == "magnet_conversion"
                    }
                } ?: run { deleteTorrent(id, headers); return null }
            }
            // Only a downloaded torrent is usable; any other status, such as still downloading,
            // deletes the torrent and returns null.
            if (info.optString("status") != "downloaded") { deleteTorrent(id, headers); return null }
            val files = info.optJSONArray("files") ?: run { deleteTorrent(id, headers); return null }
            // Selected files are sorted by id because links are paired with them by position: the
            // first link goes to the lowest selected id.
            val selected = (0 until files.length()).mapNotNull(files::optJSONObject)
                .filter { it.optInt("selected") == 1 }.sortedBy { it.optLong("id") }
            val links = info.optJSONArray("links")
            // Differing counts would mispair files and links, so the torrent is removed instead.
            if (links == null || links.length() != selected.size) {
                deleteTorrent(id, headers)
                return null
            }
            // From here a thrown error no longer deletes the torrent.
            linksRead = true
            return selected.mapIndexed { index, file ->
                DebridFile(file.optLong("id"), file.optString("path").substringAfterLast('/'), file.optLong("bytes"), links.getString(index))
            }
        } catch (failure: Throwable) {
            // Any earlier failure, including InterruptedException from waitFor, deletes the
            // torrent before rethrowing.
            if (!linksRead) deleteTorrent(id, headers)
            throw failure
        }
    }

    private fun deleteTorrent(id: String, headers: Map<String, String>) {
        // Delete errors are swallowed so cleanup never replaces the result or the original
        // failure.
        runCatching { transport.delete("$REAL_DEBRID/torrents/delete/$id", headers) }
    }

    private fun allDebrid(key: String, hash: String): List<DebridFile>? {
        val headers = bearer(key)
        val uploadData = allDebridData(
            transport.form("POST", "$ALL_DEBRID/v4/magnet/upload?agent=$AGENT", headers, listOf("magnets[]" to hash)),
        )
        // Only the first magnet entry is read, matching the single hash uploaded.
        val magnet = uploadData.optJSONArray("magnets")?.optJSONObject(0) ?: return null
        if (magnet.has("error")) return null
        val id = magnet.optLong("id")
        // A magnet that is not ready is deleted, ignoring delete errors, and the source counts as
        // unavailable.
        if (!magnet.optBoolean("ready")) {
            runCatching { transport.get("$ALL_DEBRID/v4/magnet/delete?agent=$AGENT&id=$id", headers) }
            return null
        }
        val files = allDebridData(
            transport.form("POST", "$ALL_DEBRID/v4/magnet/files?agent=$AGENT", headers, listOf("id[]" to id.toString())),
        ).optJSONArray("magnets")?.optJSONObject(0)?.optJSONArray("files") ?: return null
        val decoded = mutableListOf<DebridFile>()
        // An empty walk result becomes null, the same as an unavailable source.
        allDebridWalk(decoded, files)
        return decoded.takeIf { it.isNotEmpty() }
    }

    private fun allDebridWalk(files: MutableList<DebridFile>, array: JSONArray) {
        for (index in 0 until array.length()) {
            val node = array.optJSONObject(index) ?: continue
            // Nested e arrays are walked depth-first, so children are added before their parent,
            // and a node without a link contributes only through its children.
            node.optJSONArray("e")?.let { allDebridWalk(files, it) }
            val link = node.optString("l")
            if (link.isBlank()) continue
            // Ids are running indexes in discovery order, so the third file found gets id 2.
            files.add(DebridFile(files.size.toLong(), node.optString("n"), node.optLong("s"), link))
        }
    }

    private fun premiumize(key: String, hash: String): List<DebridFile>? {
        val data = json(
            transport.form(
                "POST",
                premiumizeUrl("transfer/directdl", key),
                emptyMap(),
                listOf("src" to magnet(hash)),
            ),
        )
        // A non-success status is treated as unavailable and returns null, unlike cached, which
        // throws on the same status.
        if (data.optString("status") != "success") return null
        // Indexes are assigned before the HTTPS filter, so ids can skip numbers where an entry was
        // dropped.
        val files = (data.optJSONArray("content") ?: return null).let { array ->
            (0 until array.length()).mapNotNull(array::optJSONObject).mapIndexed { index, file ->
                DebridFile(
                    index.toLong(),
                    file.optString("path").substringAfterLast('/'),
                    file.optLong("size"),
                    file.optString("link"),
                )
            }.filter { it.link.isHttps() }
        }
        return files.takeIf(List<DebridFile>::isNotEmpty)
    }

    private fun debridLink(key: String, hash: String): List<DebridFile>? {
        val headers = bearer(key)
        val data = json(
            transport.json(
                "POST",
                "$DEBRID_LINK/seedbox/add",
                headers,
                JSONObject().put("url", magnet(hash)).put("async", false),
            ),
        )
        // A success value of false means the torrent could not be added and returns null.
        if (!data.optBoolean("success")) return null
        val value = data.optJSONObject("value") ?: return null
        val id = value.optString("id")
        val files = value.optJSONArray("files")?.let { array ->
            (0 until array.length()).mapNotNull(array::optJSONObject)
        }.orEmpty()
        // Files are used only at 100 percent with every download URL HTTPS; one bad URL rejects
        // the whole torrent.
        if (value.optInt("downloadPercent") == 100 && files.isNotEmpty() &&
            files.all { it.optString("downloadUrl").isHttps() }
        ) {
            return files.mapIndexed { index, file ->
                DebridFile(index.toLong(), file.optString("name"), file.optLong("size"), file.optString("downloadUrl"))
            }
        }
        // Otherwise the added entry is removed, only when its id fits TORRENT_ID, with removal
        // errors ignored.
        if (TORRENT_ID.matches(id)) runCatching {
            transport.delete("$DEBRID_LINK/seedbox/$id/remove", headers)
        }
        return null
    }

    // A blank key raises IllegalStateException asking to connect the service first.
    private fun credential(service: String): String =
        keyFor(service).ifBlank { error("Connect ${DebridServices.name(service)} in Settings first.") }

    private fun premiumizeUrl(path: String, key: String): String =
        "$PREMIUMIZE/$path${if ('?' in path) '&' else '?'}apikey=${Net.encode(key)}"

    private fun bearer(key: String) = mapOf("Authorization" to "Bearer $key")

    // Any parse failure becomes an IllegalStateException with a readable message instead of the
    // raw response.
    private fun json(text: String): JSONObject =
        try { JSONObject(text) } catch (_: Exception) {
            error("The debrid service returned an unreadable response.")
        }

    private fun premiumizeOk(response: JSONObject) {
        if (response.optString("status") != "success") {
            error("Premiumize could not complete the request. Check your API key and plan.")
        }
    }

    private fun allDebridData(response: String): JSONObject {
        val data = json(response)
        if (data.optString("status") != "success") {
            // The error code chooses the message; a missing error object or unknown code gets the
            // generic one.
            val code = data.optJSONObject("error")?.optString("code")
            error(
                when (code) {
                    "MUST_BE_PREMIUM" -> "AllDebrid needs a premium account for this."
                    "AUTH_BAD_APIKEY", "AUTH_MISSING_APIKEY" -> "AllDebrid did not accept this API key."
                    "AUTH_BLOCKED" -> "AllDebrid blocked this sign-in. Approve it in the email AllDebrid sent you, then try again."
                    else -> "AllDebrid could not complete the request."
                },
            )
        }
        // A success reply without a data object yields an empty object, so later lookups see
        // missing fields instead of failing here.
        return data.optJSONObject("data") ?: JSONObject()
    }

    companion object {
        /** Supported debrid service ids. */
        val IDS = listOf("realdebrid", "alldebrid", "premiumize", "debridlink")
        const val CHECK_LIMIT = 7
        private const val AGENT = "povrajput"
        private const val REAL_DEBRID = "https://api.real-debrid.com/rest/1.0"
        private const val ALL_DEBRID = "https://api.alldebrid.com"
        private const val PREMIUMIZE = "https://www.premiumize.me/api"
        private const val DEBRID_LINK = "https://debrid-link.com/api/v2"
        /**
         * Only lowercase 40-character hex matches, which is why prepare lowercases first.
         */
        private val HASH = Regex("[a-f0-9]{40}")
        private val TORRENT_ID = Regex("[A-Za-z0-9_-]{1,64}")
        val CHECK_ON_PLAY = setOf("realdebrid", "alldebrid", "debridlink")

        private fun magnet(hash: String) = "magnet:?xt=urn:btih:$hash"
        /**
         * The tag is the lowercase hex SHA-256 of the key's UTF-8 bytes, always 64 characters.
         */
        private fun tag(key: String) = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
        /**
         * A string that cannot be parsed as a URI gives false instead of throwing.
         */
        private fun String.isHttps(): Boolean = runCatching {
            URI(this).run {
                scheme.equals("https", ignoreCase = true) && !host.isNullOrBlank() && userInfo == null
            }
        }.getOrDefault(false)
    }
}
