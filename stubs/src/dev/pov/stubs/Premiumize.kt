// Stand-in for Premiumize (www.premiumize.me/api): one account reached by its API key (the apikey
// query parameter), cache checks of many hashes at once, and direct downloads of cached torrents
// whose file links go to the media host.
package dev.pov.stubs

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object Premiumize : StubService {
    /** The stand-in account's API key. */
    const val KEY = "premiumize-stand-in-key"

    private val cache = StubTorrents.cachedOn("premiumize")

    override fun handle(request: StubRequest): StubResponse? {
        if (request.query["apikey"] != KEY) return failure("Not logged in.")
        return when (request.path) {
            "/api/account/info" -> success { put("customer_id", "pm-viewer"); put("premium_until", 4_102_444_800L) }
            "/api/cache/check" -> {
                val hashes = request.queryAll("items[]").map { StubTorrents.hashOf(it) }
                // The reply holds only the response and filename arrays. Premiumize's cache check
                // also returns transcoded and filesize arrays, which are absent here.
                success {
                    putJsonArray("response") { hashes.forEach { add(it in cache) } }
                    putJsonArray("filename") { hashes.forEach { add(StubTorrents.find(it)?.name) } }
                }
            }
            "/api/transfer/directdl" -> {
                val torrent = StubTorrents.find(StubTorrents.hashOf(request.field("src")))?.takeIf { it.hash in cache }
                    ?: return failure("content not in cache")
                success {
                    putJsonArray("content") {
                        torrent.files.forEachIndexed { index, file ->
                            addJsonObject {
                                put("path", "${torrent.name}/${file.name}")
                                put("size", file.size)
                                put("link", StubTorrents.link("premiumize", torrent.hash.take(12), index, file.name))
                            }
                        }
                    }
                }
            }
            else -> null
        }
    }

    private fun success(fields: JsonObjectBuilder.() -> Unit) = jsonResponse(buildJsonObject { put("status", "success"); fields() })

    private fun failure(message: String) = jsonResponse(buildJsonObject { put("status", "error"); put("message", message) })
}
