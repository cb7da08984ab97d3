// Stand-in for Offcloud (offcloud.com/api): one account reached by its API key, the cache, and
// the account's cloud requests (seeded with two finished downloads); a new request finishes three
// seconds after it starts and its hash then joins the cache. Files link to the media host.
package dev.pov.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object Offcloud : StubService {
    /** The stand-in account's API key. */
    const val KEY = "offcloud-stand-in-key"

    private class Request(val id: String, val torrent: StubTorrent, val ready: Long) {
        val finished get() = System.currentTimeMillis() >= ready
    }

    private val ids = AtomicLong(0)
    private val cache = StubTorrents.cachedOn("offcloud")
    private val requests: MutableMap<String, Request> by lazy {
        val movie = StubData.titles.filter { it.type == "movie" }[2]
        val series = StubData.titles.filter { it.type == "series" }[1]
        ConcurrentHashMap(listOf("${StubTorrents.dotted(movie.name)}.${movie.year}.1080p", "${StubTorrents.dotted(series.name)}.S01.")
            .map { name -> request(StubTorrents.all.first { it.name.startsWith(name) }, 0) }.associateBy { it.id })
    }

    override fun handle(request: StubRequest): StubResponse? {
        val path = request.path.removePrefix("/api/")
        if (request.bearer() != KEY) return errorResponse(401, "Invalid API key")
        return when {
            path == "account/info" -> jsonResponse(buildJsonObject { put("user_id", "oc-viewer"); put("email", "viewer@pov.test"); put("is_premium", true) })
            path == "cloud/history" -> jsonResponse(buildJsonArray {
                requests.values.sortedByDescending { it.id }.forEach {
                    addJsonObject { put("requestId", it.id); put("fileName", it.torrent.name); put("status", status(it)); put("site", "BitTorrent") }
                }
            })
            path.startsWith("cloud/explore/") -> {
                val found = requests[path.removePrefix("cloud/explore/")] ?: return errorResponse(404, "Request not found")
                if (!found.finished) errorResponse(400, "Request is not completed") else jsonResponse(files(found.torrent, found.id))
            }
            path == "cache/info" -> jsonResponse(buildJsonArray {
                magnets(request).forEach { hash -> addJsonObject { put("hash", hash); put("cached", hash in cache) } }
            })
            path == "cache/download" -> {
                val torrent = StubTorrents.find(StubTorrents.hashOf(url(request)))?.takeIf { it.hash in cache }
                    ?: return jsonResponse(buildJsonObject { put("error", "This link is not cached.") })
                jsonResponse(buildJsonObject { put("files", files(torrent, "cache-${torrent.hash.take(12)}")) })
            }
            path == "cloud" -> {
                val torrent = StubTorrents.find(StubTorrents.hashOf(url(request)))
                    ?: return jsonResponse(buildJsonObject { put("error", "The link could not be added.") })
                val created = requests.values.firstOrNull { it.torrent == torrent }
                    ?: request(torrent, System.currentTimeMillis() + if (torrent.hash in cache) 0 else 3_000).also { requests[it.id] = it }
                jsonResponse(buildJsonObject { put("requestId", created.id); put("fileName", torrent.name); put("status", status(created)) })
            }
            path == "cloud/status" -> {
                val found = requests[request.json()["requestId"]?.jsonPrimitive?.content] ?: return errorResponse(404, "Request not found")
                jsonResponse(buildJsonObject { putJsonObject("status") { put("requestId", found.id); put("status", status(found)) } })
            }
            else -> null
        }
    }

    private fun request(torrent: StubTorrent, ready: Long) = Request("oc%04d".format(ids.incrementAndGet()), torrent, ready)

    private fun status(request: Request): String {
        if (!request.finished) return "downloading"
        cache += request.torrent.hash
        return "downloaded"
    }

    private fun files(torrent: StubTorrent, item: String): JsonElement = buildJsonArray {
        torrent.files.forEachIndexed { index, file ->
            addJsonObject { put("url", StubTorrents.link("offcloud", item, index, file.name)); put("name", file.name.substringAfterLast('/')); put("size", file.size) }
        }
    }

    private fun url(request: StubRequest) = request.json()["url"]?.jsonPrimitive?.content.orEmpty()

    private fun magnets(request: StubRequest) =
        (request.json()["urls"] as? JsonArray).orEmpty().map { StubTorrents.hashOf(it.jsonPrimitive.content) }
}
