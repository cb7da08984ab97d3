// Stand-in data: the invented movies, series and anime that every stand-in service in stubs/
// answers from, loaded once from stubs/data/catalog.json. Years and dates there are relative to
// today (UTC), so "new this year" titles and future episodes stay true whenever the tests run.
package dev.pov.stubs

import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class StubEpisode(
    val season: Int,
    val episode: Int,
    val title: String,
    val released: LocalDate,
    val overview: String,
    val thumbnail: String,
)

/** One Kitsu entry of a title: an anime series has one per season (season 0: its OVA or special). */
data class StubKitsu(val id: String, val subtype: String, val season: Int, val name: String?, val parent: String?)

data class StubTitle(
    val imdbId: String,
    val type: String,
    val name: String,
    val year: Int,
    val endYear: Int?,
    val genres: List<String>,
    val imdbRating: String,
    val runtime: String,
    val description: String,
    val popularity: Int,
    val poster: String,
    val background: String,
    val tmdbId: Int,
    val kitsu: List<StubKitsu>,
    val episodes: List<StubEpisode>,
) {
    val kitsuId: String? get() = kitsu.firstOrNull()?.id

    /** "2026" for a movie, "2023–" for a running series, "2020–2021" for an ended one. */
    val releaseInfo: String get() = if (type == "movie") "$year" else "$year–${endYear ?: ""}"
}

object StubData {
    /** Every title; anime are the titles that also carry Kitsu entries. */
    val titles: List<StubTitle> by lazy { load(LocalDate.now(ZoneOffset.UTC)) }

    val anime: List<StubTitle> get() = titles.filter { it.kitsuId != null }

    fun find(type: String, imdbId: String): StubTitle? = titles.find { it.type == type && it.imdbId == imdbId }

    /** The stand-in image host's address for an image in stubs/images. */
    fun imageUrl(name: String): String = "https://images.pov.test/$name.png"

    private fun load(today: LocalDate): List<StubTitle> {
        val root = Json.parseToJsonElement(StubServer.file("stubs/data/catalog.json").readText()).jsonObject
        return root.getValue("titles").jsonArray.map { element ->
            val t = element.jsonObject
            val year = today.year - t.int("yearsAgo")
            StubTitle(
                imdbId = t.str("id"),
                type = t.str("type"),
                name = t.str("name"),
                year = year,
                endYear = t["endYearsAgo"]?.let { today.year - it.jsonPrimitive.int },
                genres = t.getValue("genres").jsonArray.map { it.jsonPrimitive.content },
                imdbRating = t.str("imdbRating"),
                runtime = t.str("runtime"),
                description = t.str("description"),
                popularity = t.int("popularity"),
                poster = t.str("poster"),
                background = t.str("background"),
                tmdbId = t.int("tmdb"),
                kitsu = t["kitsu"]?.jsonArray.orEmpty().map { k ->
                    val o = k.jsonObject
                    StubKitsu(o.str("id"), o.str("subtype"), o["season"]?.jsonPrimitive?.int ?: 0, o["name"]?.jsonPrimitive?.content, o["parent"]?.jsonPrimitive?.content)
                },
                episodes = t["episodes"]?.jsonArray.orEmpty().map { e ->
                    val ep = e.jsonObject
                    // No episode airs before its series' first year (matters for "today-14" in January).
                    val released = maxOf(date(ep.str("released"), today), LocalDate.of(year, 1, 1))
                    StubEpisode(ep.int("season"), ep.int("episode"), ep.str("title"), released, ep.str("overview"), ep.str("thumbnail"))
                },
            )
        }
    }

    /** "today", "today+7", "today-14", or "Y-3-03-05" (March 5th three years before this one). */
    private fun date(spec: String, today: LocalDate): LocalDate {
        if (spec.startsWith("today")) return today.plusDays(spec.removePrefix("today").ifEmpty { "0" }.toLong())
        val (ago, month, day) = Regex("Y-(\\d+)-(\\d\\d)-(\\d\\d)").matchEntire(spec)?.destructured
            ?: error("Bad date in catalog.json: $spec")
        return LocalDate.of(today.year - ago.toInt(), month.toInt(), day.toInt())
    }

    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
    private fun JsonObject.int(key: String) = getValue(key).jsonPrimitive.int
}
