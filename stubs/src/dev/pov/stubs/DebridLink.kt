// Stand-in for Debrid-Link (debrid-link.com/api/v2): one account reached by its API key and its
// seedbox: an added torrent is complete at once when cached (files with download links to the
// media host), otherwise it waits at 0% until removed.
package dev.pov.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object DebridLink : StubService {
    /** The stand-in account's API key. */
    const val KEY = "debridlink-stand-in-key"

    private val ids = AtomicLong(0)
    private val cache = StubTorrents.cachedOn("debridlink")
    private val seedbox = ConcurrentHashMap<String, StubTorrent>()
    private val removePath = Regex("/api/v2/seedbox/([A-Za-z0-9]+)/remove")

    override fun handle(request: StubRequest): StubResponse? {
        if (request.bearer() != KEY) return jsonResponse(buildJsonObject { put("success", false); put("error", "badToken") }, 401)
        removePath.matchEntire(request.path)?.let { match ->
            val id = match.groupValues[1]
            return if (seedbox.remove(id) != null) success { putJsonArray("value") { add(id) } }
            else jsonResponse(buildJsonObject { put("success", false); put("error", "notFound") }, 404)
        }
        // /api/v2/account/infos always answers pseudo "viewer" and accountType 1. The real service
        // reports the token's own account.
        return when (request.path) {
            "/api/v2/account/infos" -> success { putJsonObject("value") { put("pseudo", "viewer"); put("accountType", 1) } }
            "/api/v2/seedbox/add" -> {
                val torrent = StubTorrents.find(StubTorrents.hashOf(request.json()["url"]?.jsonPrimitive?.content.orEmpty()))
                    ?: return jsonResponse(buildJsonObject { put("success", false); put("error", "badArguments") }, 400)
                val id = "dl${ids.incrementAndGet()}".also { seedbox[it] = torrent }
                val done = torrent.hash in cache
                success {
                    putJsonObject("value") {
                        put("id", id)
                        put("name", torrent.name)
                        put("hashString", torrent.hash)
                        // In this stub the percent is only ever 100 (cached) or 0, and an uncached
                        // torrent never moves from 0. A real seedbox torrent advances as it
                        // downloads.
                        put("downloadPercent", if (done) 100 else 0)
                        putJsonArray("files") {
                            torrent.files.forEachIndexed { index, file ->
                                addJsonObject {
                                    put("id", "$id-$index")
                                    put("name", file.name.substringAfterLast('/'))
                                    put("size", file.size)
                                    put("downloadUrl", if (done) StubTorrents.link("debridlink", id, index, file.name) else "")
                                }
                            }
                        }
                    }
                }
            }
            else -> null
        }
    }

    private fun success(fields: JsonObjectBuilder.() -> Unit) = jsonResponse(buildJsonObject { put("success", true); fields() })
}
