// Stand-ins for the online subtitle services: OpenSubtitles' add-on (opensubtitles-v3.strem.io)
// and Wyzie (sub.wyzie.io, which wants an API key). Both list the subtitles stubs/data/subtitles.json
// holds for a movie or an episode of the stand-in catalog and serve each one as a SubRip file whose
// cues, two seconds each, are the title's name and the sentences of its description (an episode's
// title and overview for an episode).
package dev.pov.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private class StubSubtitle(
    val id: String, val service: String, val imdbId: String, val season: Int?, val episode: Int?,
    val lang: String, val format: String, val release: String,
)

private object SubtitleData {
    private val root by lazy { Json.parseToJsonElement(StubServer.file("stubs/data/subtitles.json").readText()).jsonObject }
    val wyzieKeys by lazy { root.getValue("wyzieKeys").jsonArray.map { it.jsonPrimitive.content }.toSet() }
    val subtitles by lazy {
        root.getValue("subtitles").jsonArray.map { element ->
            val s = element.jsonObject
            StubSubtitle(s.str("id"), s.str("service"), s.str("imdbId"), s["season"]?.jsonPrimitive?.int,
                s["episode"]?.jsonPrimitive?.int, s.str("lang"), s["format"]?.jsonPrimitive?.content ?: "srt", s.str("release"))
        }
    }

    fun find(service: String, imdbId: String, season: Int?, episode: Int?) = subtitles.filter {
        it.service == service && it.imdbId == imdbId && it.season == season && it.episode == episode
    }

    fun file(service: String, id: String): StubResponse? {
        val subtitle = subtitles.find { it.service == service && it.id == id } ?: return null
        val title = StubData.titles.find { it.imdbId == subtitle.imdbId } ?: return null
        val episode = title.episodes.find { it.season == subtitle.season && it.episode == subtitle.episode }
        val lines = listOf(listOfNotNull(title.name, episode?.title).joinToString(" · ")) +
            (episode?.overview ?: title.description).split(Regex("(?<=[.!?])\\s+"))
        val srt = lines.mapIndexed { index, text ->
            "${index + 1}\n${time(index * 2000L + 200)} --> ${time(index * 2000L + 1900)}\n$text\n"
        }.joinToString("\n")
        return StubResponse(200, srt.toByteArray(), "application/x-subrip")
    }

    private fun time(ms: Long) = "%02d:%02d:%02d,%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)

    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
}

/** OpenSubtitles v3: /subtitles/{movie|series}/{id}[:season:episode].json and the files it names. */
object OpenSubtitles : StubService {
    private val list = Regex("/subtitles/(?:movie|series)/(tt\\d+)(?::(\\d+):(\\d+))?\\.json")
    private val download = Regex("/download/([A-Za-z0-9-]+)\\.srt")

    override fun handle(request: StubRequest): StubResponse? {
        download.matchEntire(request.path)?.let { return SubtitleData.file("opensubtitles", it.groupValues[1]) }
        val match = list.matchEntire(decode(request.path)) ?: return null
        val (id, season, episode) = match.destructured
        val found = SubtitleData.find("opensubtitles", id, season.toIntOrNull(), episode.toIntOrNull())
        return jsonResponse(buildJsonObject {
            put("subtitles", buildJsonArray {
                found.forEach { subtitle ->
                    add(buildJsonObject {
                        put("id", subtitle.id)
                        put("url", "https://opensubtitles-v3.strem.io/download/${subtitle.id}.srt")
                        put("lang", subtitle.lang)
                        put("subtitleFileName", subtitle.release + ".srt")
                        subtitle.season?.let { put("season", it) }
                        subtitle.episode?.let { put("episode", it) }
                    })
                }
            })
        })
    }
}

/** Wyzie: /search?id=&language=&key=[&season=&episode=] and the files it names (/c/{id}.srt). */
object Wyzie : StubService {
    private val download = Regex("/c/([A-Za-z0-9-]+)\\.srt")

    override fun handle(request: StubRequest): StubResponse? {
        download.matchEntire(request.path)?.let { return SubtitleData.file("wyzie", it.groupValues[1]) }
        if (request.path != "/search") return null
        if (request.query["key"] !in SubtitleData.wyzieKeys) return errorResponse(401, "invalid API key")
        val language = request.query["language"]
        val found = SubtitleData.find("wyzie", request.query["id"].orEmpty(), request.query["season"]?.toIntOrNull(),
            request.query["episode"]?.toIntOrNull()).filter { language == null || it.lang == language }
        return jsonResponse(buildJsonArray {
            found.forEach { subtitle ->
                add(buildJsonObject {
                    put("id", subtitle.id)
                    put("url", "https://sub.wyzie.io/c/${subtitle.id}.srt")
                    put("format", subtitle.format)
                    put("language", subtitle.lang)
                    put("release", subtitle.release)
                })
            }
        })
    }
}
