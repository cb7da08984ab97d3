// Stand-in for AllDebrid (api.alldebrid.com/v4): one account reached by its API key, the cache,
// and the account's magnets: an uploaded magnet is ready at once when cached, its files come as
// a tree of hoster links, and unlocking a link gives the media host's clip.
package dev.pov.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object AllDebrid : StubService {
    /** The stand-in account's API key. */
    const val KEY = "alldebrid-stand-in-key"

    private val ids = AtomicLong(1000)
    private val cache = StubTorrents.cachedOn("alldebrid")
    private val magnets = ConcurrentHashMap<Long, StubTorrent>()

    override fun handle(request: StubRequest): StubResponse? {
        if (request.bearer() != KEY) return failure("AUTH_BAD_APIKEY", "The auth apikey is invalid")
        return when (request.path) {
            "/v4/user" -> success { putJsonObject("user") { put("username", "viewer"); put("isPremium", true) } }
            "/v4/magnet/upload" -> success {
                putJsonArray("magnets") {
                    request.form().filter { it.first == "magnets[]" }.forEach { (_, magnet) ->
                        val torrent = StubTorrents.find(StubTorrents.hashOf(magnet))
                        addJsonObject {
                            put("magnet", magnet)
                            if (torrent == null) putJsonObject("error") { put("code", "MAGNET_INVALID_URI"); put("message", "This magnet is not valid") }
                            else {
                                val id = ids.incrementAndGet().also { magnets[it] = torrent }
                                put("hash", torrent.hash); put("name", torrent.name); put("id", id); put("ready", torrent.hash in cache)
                            }
                        }
                    }
                }
            }
            "/v4/magnet/delete" -> if (magnets.remove(request.query["id"]?.toLongOrNull()) != null) success { put("message", "Magnet was successfully deleted") }
                else failure("MAGNET_INVALID_ID", "This magnet ID does not exist")
            "/v4/magnet/files" -> success {
                putJsonArray("magnets") {
                    request.form().filter { it.first == "id[]" }.forEach { (_, id) ->
                        val torrent = magnets[id.toLongOrNull()]?.takeIf { it.hash in cache } ?: return@forEach
                        addJsonObject { put("id", id); put("files", tree(id, torrent)) }
                    }
                }
            }
            "/v4/link/unlock" -> {
                val (id, file) = request.query["link"].orEmpty().substringAfter("/f/").split('-').let { it[0] to (it.getOrNull(1)?.toIntOrNull() ?: -1) }
                val torrent = magnets[id.toLongOrNull()]?.takeIf { file in it.files.indices } ?: return failure("LINK_HOST_UNAVAILABLE", "This link is unavailable")
                success { put("link", StubTorrents.link("alldebrid", id, file, torrent.files[file].name)); put("filename", torrent.files[file].name.substringAfterLast('/')); put("filesize", torrent.files[file].size) }
            }
            else -> null
        }
    }

    // A torrent's files as AllDebrid nests them: a folder entry ("e") per directory, "l" links on files.
    private fun tree(id: String, torrent: StubTorrent): JsonElement = buildJsonArray {
        val (nested, top) = torrent.files.withIndex().partition { '/' in it.value.name }
        top.forEach { (index, file) -> addJsonObject { put("n", file.name); put("s", file.size); put("l", "https://alldebrid.com/f/$id-$index") } }
        nested.groupBy { it.value.name.substringBefore('/') }.forEach { (folder, files) ->
            addJsonObject {
                put("n", folder)
                putJsonArray("e") {
                    files.forEach { (index, file) -> addJsonObject { put("n", file.name.substringAfter('/')); put("s", file.size); put("l", "https://alldebrid.com/f/$id-$index") } }
                }
            }
        }
    }

    private fun success(data: JsonObjectBuilder.() -> Unit) = jsonResponse(buildJsonObject { put("status", "success"); putJsonObject("data", data) })

    private fun failure(code: String, message: String) =
        jsonResponse(buildJsonObject { put("status", "error"); putJsonObject("error") { put("code", code); put("message", message) } })
}
