// Stand-in for the Obrelio seek-preview API (api.obrelio.tv): checks the API key (Bearer), looks a
// movie or an episode of the stand-in catalog up, and serves its thumbnail track: a WebVTT file
// with one cue per minute of the title's runtime, each naming a 160x90 tile of a 5x5 sprite sheet.
// The sheets are the placeholder images stubs/images/sheet-1.png and sheet-2.png, in turn.
package dev.pov.stubs

import kotlin.math.min
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ObrelioApi : StubService {
    private const val BASE = "https://api.obrelio.tv"
    private const val STEP_MS = 60_000L
    private const val TILES_PER_SHEET = 25

    /** The API keys of the stand-in's accounts. */
    private val keys = setOf("obrelio-test-key")
    private val track = Regex("/v1/tracks/(tt\\d+)(?:-(\\d+)-(\\d+))?\\.vtt")
    private val sheet = Regex("/v1/sheets/(tt\\d+)(?:-\\d+-\\d+)?/(\\d+)\\.png")

    override fun handle(request: StubRequest): StubResponse? {
        val authorized = request.header("Authorization")?.removePrefix("Bearer ") in keys
        when (request.path) {
            "/v1/key" -> return jsonResponse(buildJsonObject { put("valid", authorized) }, if (authorized) 200 else 401)
            "/v1/lookup" -> {
                if (!authorized) return errorResponse(401, "invalid API key")
                val id = request.query["imdb_id"].orEmpty()
                val season = request.query["season"]?.toIntOrNull()
                val episode = request.query["episode"]?.toIntOrNull()
                val runtime = runtimeMs(id, season, episode) ?: return errorResponse(404, "no previews for this title")
                val name = if (season != null && episode != null) "$id-$season-$episode" else id
                return jsonResponse(buildJsonObject {
                    put("vtt_url", "$BASE/v1/tracks/$name.vtt")
                    put("scale", 1.0)
                    put("source_duration_ms", runtime)
                })
            }
        }
        track.matchEntire(request.path)?.let { match ->
            val (id, season, episode) = match.destructured
            val runtime = runtimeMs(id, season.toIntOrNull(), episode.toIntOrNull()) ?: return null
            val name = request.path.removePrefix("/v1/tracks/").removeSuffix(".vtt")
            return StubResponse(200, vtt(name, runtime).toByteArray(), "text/vtt")
        }
        sheet.matchEntire(request.path)?.let { match ->
            val image = StubServer.file("stubs/images/sheet-${match.groupValues[2].toInt() % 2 + 1}.png")
            return StubResponse(200, image.readBytes(), "image/png")
        }
        return null
    }

    // A movie by its id, an episode by its series' id, season and episode; null when unknown.
    private fun runtimeMs(id: String, season: Int?, episode: Int?): Long? {
        val title = StubData.titles.find { it.imdbId == id } ?: return null
        val known = if (title.type == "movie") season == null && episode == null
        else title.episodes.any { it.season == season && it.episode == episode }
        val minutes = title.runtime.substringBefore(' ').toLongOrNull()
        return if (known && minutes != null) minutes * 60_000 else null
    }

    private fun vtt(name: String, runtime: Long) = buildString {
        append("WEBVTT\n")
        for (index in 0 until ((runtime + STEP_MS - 1) / STEP_MS).toInt()) {
            val cell = index % TILES_PER_SHEET
            append("\n${time(index * STEP_MS)} --> ${time(min((index + 1) * STEP_MS, runtime))}\n")
            append("$BASE/v1/sheets/$name/${index / TILES_PER_SHEET}.png#xywh=${cell % 5 * 160},${cell / 5 * 90},160,90\n")
        }
    }

    private fun time(ms: Long) = "%02d:%02d:%02d.%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
}
