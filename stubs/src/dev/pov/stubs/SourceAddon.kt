// Stand-in for a Stremio-style source add-on (sources.pov.test): its manifest and, per movie or
// episode, the streams StubTorrents holds for it (torrents with an info hash and a file index)
// and a direct link to the media host with the request headers it wants.
package dev.pov.stubs

import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object SourceAddon : StubService {
    private val streamPath = Regex("/stream/(movie|series)/([^/]+)\\.json")

    override fun handle(request: StubRequest): StubResponse? {
        if (request.path == "/manifest.json") return jsonResponse(buildJsonObject {
            put("id", "test.pov.sources")
            put("version", "1.0.0")
            put("name", "Stand-in Sources")
            putJsonArray("resources") { add("stream") }
            putJsonArray("types") { add("movie"); add("series") }
            putJsonArray("idPrefixes") { add("tt") }
            putJsonArray("catalogs") {}
        })
        val (type, id) = streamPath.matchEntire(request.path)?.destructured ?: return null
        val parts = decode(id).split(':')
        val title = StubData.find(type, parts[0])
        val season = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val episode = parts.getOrNull(2)?.toIntOrNull() ?: 0
        val tag = if (type == "series") "S%02dE%02d".format(season, episode) else ""
        val torrents = StubTorrents.all.filter {
            it.imdbId == title?.imdbId && (type == "movie" || it.season == season && (it.episode == episode || it.episode == 0))
        }
        return jsonResponse(buildJsonObject {
            putJsonArray("streams") {
                torrents.forEach { torrent ->
                    val index = torrent.files.indexOfFirst { tag in it.name }
                    if (index >= 0) add(stream(torrent.files[index], Regex("\\d{3,4}p").find(torrent.name)!!.value) {
                        put("infoHash", torrent.hash)
                        put("fileIdx", index)
                    })
                }
                if (title != null && torrents.isNotEmpty()) {
                    val name = StubTorrents.dotted(title.name) + if (type == "movie") ".${title.year}" else ".$tag"
                    add(stream(StubFile("$name.480p.WEB.mp4", 88_556), "Direct") { put("url", "https://media.pov.test/sample.mp4") })
                }
            }
        })
    }

    private fun stream(file: StubFile, release: String, link: JsonObjectBuilder.() -> Unit): JsonObject =
        buildJsonObject {
            put("name", "Stand-in\n$release")
            put("title", "${file.name.substringAfterLast('/')}\n💾 ${size(file.size)} ⚙️ Stand-in")
            link()
            putJsonObject("behaviorHints") {
                put("filename", file.name.substringAfterLast('/'))
                put("videoSize", file.size)
                if (release == "Direct") putJsonObject("proxyHeaders") {
                    putJsonObject("request") { put("Referer", "https://sources.pov.test/") }
                }
            }
        }

    private fun size(bytes: Long) = if (bytes >= 1_000_000_000) String.format(Locale.US, "%.1f GB", bytes / 1e9)
    else String.format(Locale.US, "%.1f MB", bytes / 1e6)
}
