// Stand-in for Real-Debrid (api.real-debrid.com/rest/1.0): one account reached by its API key,
// the cache, and the account's torrents: an added magnet waits for file selection, then is
// downloaded at once when cached (one hoster link per selected file) or stays downloading.
// Unrestricting a hoster link gives the media host's clip.
package dev.pov.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object RealDebrid : StubService {
    /** The stand-in account's API key. */
    const val KEY = "realdebrid-stand-in-key"

    private class Torrent(val id: String, val torrent: StubTorrent, @Volatile var selected: List<Int> = emptyList())

    private val ids = AtomicLong(0)
    private val cache = StubTorrents.cachedOn("realdebrid")
    private val torrents = ConcurrentHashMap<String, Torrent>()

    override fun handle(request: StubRequest): StubResponse? {
        /**
         * Only the Authorization header is checked. Real-Debrid also takes the key as an
         * auth_token query parameter, which this stub answers with bad_token.
         */
        if (request.bearer() != KEY) return jsonResponse(buildJsonObject { put("error", "bad_token"); put("error_code", 8) }, 401)
        val path = request.path.removePrefix("/rest/1.0")
        val id = path.substringAfterLast('/')
        return when {
            path == "/user" -> jsonResponse(buildJsonObject { put("id", 4242); put("username", "viewer"); put("type", "premium") })
            path == "/torrents/addMagnet" -> {
                val torrent = StubTorrents.find(StubTorrents.hashOf(request.field("magnet")))
                    ?: return jsonResponse(buildJsonObject { put("error", "magnet_invalid"); put("error_code", 30) }, 400)
                val added = Torrent("RD%05d".format(ids.incrementAndGet()), torrent).also { torrents[it.id] = it }
                jsonResponse(buildJsonObject { put("id", added.id); put("uri", "https://api.real-debrid.com/rest/1.0/torrents/info/${added.id}") }, 201)
            }
            path.startsWith("/torrents/info/") -> torrents[id]?.let { jsonResponse(info(it)) } ?: unknown()
            path.startsWith("/torrents/selectFiles/") -> {
                val found = torrents[id] ?: return unknown()
                // The files field is read only as comma-separated numbers. Real-Debrid also
                // accepts "all" to select every file, but here "all" parses to an empty list, so
                // the torrent stays waiting for file selection.
                found.selected = request.field("files").split(',').mapNotNull { it.trim().toIntOrNull() }.sorted()
                StubResponse(204)
            }
            path.startsWith("/torrents/delete/") -> if (torrents.remove(id) != null) StubResponse(204) else unknown()
            path == "/unrestrict/link" -> {
                val (torrentId, file) = request.field("link").substringAfter("/d/").split('-').let { it[0] to (it.getOrNull(1)?.toIntOrNull() ?: -1) }
                val found = torrents[torrentId]?.takeIf { file in it.selected && it.torrent.hash in cache } ?: return unknown()
                val name = found.torrent.files[file - 1]
                jsonResponse(buildJsonObject {
                    put("filename", name.name.substringAfterLast('/'))
                    put("filesize", name.size)
                    put("download", StubTorrents.link("realdebrid", torrentId, file - 1, name.name))
                })
            }
            else -> null
        }
    }

    private fun info(torrent: Torrent): JsonObject = buildJsonObject {
        val cached = torrent.torrent.hash in cache
        put("id", torrent.id)
        put("filename", torrent.torrent.name)
        put("hash", torrent.torrent.hash)
        put("status", if (torrent.selected.isEmpty()) "waiting_files_selection" else if (cached) "downloaded" else "downloading")
        putJsonArray("files") {
            torrent.torrent.files.forEachIndexed { index, file ->
                addJsonObject { put("id", index + 1); put("path", "/" + file.name); put("bytes", file.size); put("selected", if (index + 1 in torrent.selected) 1 else 0) }
            }
        }
        putJsonArray("links") { if (cached) torrent.selected.forEach { add("https://real-debrid.com/d/${torrent.id}-$it") } }
    }

    private fun unknown() = jsonResponse(buildJsonObject { put("error", "unknown_ressource"); put("error_code", 7) }, 404)
}
