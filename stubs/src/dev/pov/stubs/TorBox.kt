// Stand-in for TorBox (api.torbox.app, and torbox.app/link where a phone approves a device code):
// one account reached by its API key or by tokens that device sign-in hands out, the cache, and
// the account's libraries (torrents, usenet, web downloads) with transfers that finish three
// seconds after they start (their hash then joins the cache). Links go to the media host.
package dev.pov.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object TorBox : StubService {
    /** The stand-in account's API key. */
    const val KEY = "torbox-stand-in-key"

    private class Entry(val id: Long, val name: String, val hash: String, val files: List<StubFile>, val ready: Long) {
        val finished get() = System.currentTimeMillis() >= ready
    }

    private class Device(val deviceCode: String, val code: String, @Volatile var token: String? = null, @Volatile var used: Boolean = false)

    private val ids = AtomicLong(0)
    private val tokens = ConcurrentHashMap.newKeySet<String>().apply { add(KEY) }
    private val devices = ConcurrentHashMap<String, Device>()
    private val cache = StubTorrents.cachedOn("torbox")
    // The account's libraries: kind -> id -> entry, seeded with a few finished downloads.
    private val libraries: Map<String, MutableMap<Long, Entry>> by lazy {
        val movie = StubData.titles.first { it.type == "movie" }
        val series = StubData.titles.first { it.type == "series" }
        fun torrent(name: String) = StubTorrents.all.first { it.name.startsWith(name) }.let { Entry(ids.incrementAndGet(), it.name, it.hash, it.files, 0) }
        fun single(title: StubTitle, release: String, ext: String) = "${StubTorrents.dotted(title.name)}.${title.year}.$release".let {
            Entry(ids.incrementAndGet(), it, "", listOf(StubFile("$it.$ext", 2_300_000_000)), 0)
        }
        mapOf(
            "torrents" to listOf(torrent("${StubTorrents.dotted(movie.name)}.${movie.year}.2160p"), torrent("${StubTorrents.dotted(series.name)}.S01.")),
            "usenet" to listOf(single(StubData.titles.filter { it.type == "movie" }[3], "1080p.WEB-DL.DDP5.1", "mkv")),
            "webdl" to listOf(single(StubData.titles.filter { it.type == "movie" }[1], "720p.WEB", "mp4")),
        ).mapValues { (_, entries) -> ConcurrentHashMap(entries.associateBy { it.id }) }
    }

    override fun handle(request: StubRequest): StubResponse? {
        // Visiting torbox.app/link with a code links the device at once with no sign-in, unlike
        // TorBox, where a signed-in user enters the code on that page.
        if (request.host == "torbox.app") return if (request.path == "/link") approve(request.query["code"].orEmpty()) else null
        val path = request.path.removePrefix("/v1/api")
        when (path) {
            "/user/auth/device/start" -> {
                val device = Device(UUID.randomUUID().toString(), code())
                devices[device.deviceCode] = device
                return ok(buildJsonObject {
                    put("device_code", device.deviceCode)
                    put("code", device.code)
                    put("verification_url", "https://torbox.app/link")
                    put("interval", 2)
                    // The stub never expires or removes a device, whatever expires_in says.
                    put("expires_in", 600)
                })
            }
            "/user/auth/device/token" -> {
                val device = devices[request.json()["device_code"]?.jsonPrimitive?.content] ?: return failure("ITEM_NOT_FOUND")
                val token = device.token ?: return failure("DEVICE_CODE_NOT_USED")
                if (device.used) return failure("DEVICE_CODE_USED")
                device.used = true
                return ok(buildJsonObject { put("access_token", token); put("token_type", "Bearer") })
            }
        }
        if (request.bearer() !in tokens) return jsonResponse(buildJsonObject { put("success", false); put("error", "BAD_TOKEN") }, 401)
        // TorBox returns many more account fields than these two.
        if (path == "/user/me") return ok(buildJsonObject { put("email", "viewer@pov.test"); put("plan", 2) })
        if (path == "/torrents/checkcached") return ok(buildJsonArray {
            request.json()["hashes"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content.lowercase() }.filter { it in cache }.forEach { hash ->
                addJsonObject { put("hash", hash); put("name", StubTorrents.find(hash)?.name.orEmpty()) }
            }
        })
        // Only plain text form fields are parsed, so a torrent file upload finds no magnet, unlike
        // TorBox, which also accepts a file.
        if (path == "/torrents/createtorrent") return create(multipart(request))
        if (path == "/torrents/controltorrent") {
            val body = request.json()
            // The operation field is ignored and the torrent is always deleted, unlike TorBox,
            // which also pauses, resumes or reannounces here.
            val removed = libraries.getValue("torrents").remove(body["torrent_id"]?.jsonPrimitive?.long)
            return if (removed == null) failure("ITEM_NOT_FOUND") else ok(JsonPrimitive(true))
        }
        val (kind, action) = Regex("/(torrents|usenet|webdl)/(mylist|requestdl)").matchEntire(path)?.destructured ?: return null
        val library = libraries.getValue(kind)
        if (action == "requestdl") {
            if (request.query["token"] !in tokens) return failure("BAD_TOKEN")
            val id = request.query[mapOf("usenet" to "usenet_id", "webdl" to "web_id")[kind] ?: "torrent_id"]?.toLongOrNull()
            val entry = library[id]?.takeIf { it.finished } ?: return failure("ITEM_NOT_FOUND")
            val file = request.query["file_id"]?.toIntOrNull()?.takeIf { it in entry.files.indices } ?: return failure("ITEM_NOT_FOUND")
            return ok(JsonPrimitive(StubTorrents.link("torbox", "$kind-${entry.id}", file, entry.files[file].name)))
        }
        request.query["id"]?.let { id -> return library[id.toLongOrNull()]?.let { ok(json(it)) } ?: failure("ITEM_NOT_FOUND") }
        val offset = request.query["offset"]?.toIntOrNull() ?: 0
        val limit = request.query["limit"]?.toIntOrNull() ?: 1000
        return ok(buildJsonArray { library.values.sortedByDescending { it.id }.drop(offset).take(limit).forEach { add(json(it)) } })
    }

    private fun create(fields: Map<String, String>): StubResponse {
        val torrent = StubTorrents.find(StubTorrents.hashOf(fields["magnet"].orEmpty())) ?: return failure("INVALID_MAGNET")
        val cached = torrent.hash in cache
        if (fields["add_only_if_cached"] == "true" && !cached) return failure("DOWNLOAD_NOT_CACHED")
        val library = libraries.getValue("torrents")
        val entry = library.values.firstOrNull { it.hash == torrent.hash }
            ?: Entry(ids.incrementAndGet(), torrent.name, torrent.hash, torrent.files, System.currentTimeMillis() + if (cached) 0 else 3_000)
                .also { library[it.id] = it }
        return ok(buildJsonObject { put("torrent_id", entry.id); put("hash", entry.hash) })
    }

    private fun json(entry: Entry): JsonObject {
        // A finished transfer joins the cache only when it is listed or looked up through this
        // method, not when its time passes.
        if (entry.finished && entry.hash.isNotEmpty()) cache += entry.hash
        return buildJsonObject {
            put("id", entry.id)
            put("name", entry.name)
            put("hash", entry.hash)
            put("size", entry.files.sumOf { it.size })
            put("download_finished", entry.finished)
            put("download_present", entry.finished)
            putJsonArray("files") {
                entry.files.forEachIndexed { index, file ->
                    addJsonObject {
                        put("id", index)
                        put("name", "${entry.name}/${file.name}")
                        put("short_name", file.name.substringAfterLast('/'))
                        put("size", file.size)
                    }
                }
            }
        }
    }

    private fun approve(code: String): StubResponse {
        val device = devices.values.firstOrNull { it.code == code.uppercase() && it.token == null }
            ?: return StubResponse(404, "Unknown or used code.".toByteArray(), "text/plain")
        device.token = "tb-device-" + UUID.randomUUID().toString().take(8)
        tokens += device.token!!
        return StubResponse(200, "This device is now linked to your TorBox account.".toByteArray(), "text/plain")
    }

    // A code a person can type: two groups of four letters and digits that cannot be misread.
    private fun code() = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("").chunked(4).joinToString("-")

    private fun multipart(request: StubRequest): Map<String, String> =
        Regex("name=\"([a-z_]+)\"\r\n\r\n([^\r]*)\r\n").findAll(String(request.body)).associate { it.groupValues[1] to it.groupValues[2] }

    private fun ok(data: JsonElement) = jsonResponse(buildJsonObject { put("success", true); put("data", data) })

    private fun failure(error: String) = jsonResponse(buildJsonObject { put("success", false); put("error", error); put("data", null as String?) })
}
