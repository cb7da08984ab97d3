/*
 * Builds an anime episode catalog from a JSON metadata payload, keeping only episodes that can be
 * checked against the canonical media's IMDb-numbered episodes. parse first confirms that the
 * payload identifies the selected title. Movies get a catalog with no episodes. For series, each
 * video is matched to an existing canonical episode, only one-to-one matches are kept, and those
 * are grouped by season with a notice chosen from the result. Private helpers check numbers,
 * strings and artwork URLs, and unavailable throws ApiException when required data is absent.
 */
package dev.pov.tv.data

import java.net.URI
import org.json.JSONObject

internal object AnimeEpisodeCatalogParser {
    fun parse(payload: JSONObject, anime: AnimeTitle, canonical: MediaItemData): AnimeEpisodeCatalog {
        // unavailable returns Nothing, so meta is non-null past this line.
        val meta = payload.optJSONObject("meta") ?: unavailable()
        // All four checks must pass; a mismatch raises IllegalStateException through error, unlike
        // missing data, which raises ApiException.
        val validMetadata = meta.optString("id") == "kitsu:${anime.kitsuId}" &&
            meta.optString("kitsu_id") == anime.kitsuId &&
            meta.optString("type") == anime.type &&
            canonical.type == anime.type
        if (!validMetadata) error("The anime metadata does not match the selected title.")
        val imdbId = canonical.imdbId
        // The id must be "tt" plus 5 to 12 digits, so tt0123456 passes and tt123 is rejected.
        if (!Regex("tt[0-9]{5,12}").matches(imdbId)) unavailable()
        // The title always comes from the anime; other fields fall back to canonical values when
        // blank; genres start with "Anime" and drop later duplicates.
        val visible = canonical.copy(
            title = anime.title,
            year = anime.year.ifBlank { canonical.year },
            poster = anime.poster.ifBlank { canonical.poster },
            background = anime.background.ifBlank { canonical.background },
            description = anime.description.ifBlank { canonical.description },
            genres = (listOf("Anime") + anime.genres + canonical.genres).distinct(),
        )
        // Movies return no episodes or groups, and missingMappings keeps its default.
        if (anime.type == "movie") {
            return AnimeEpisodeCatalog(
                anime = anime,
                media = visible.copy(episodes = emptyList()),
                groups = emptyList(),
                notice = "Anime movie. Playback and WeTrakr use this film's IMDb identity.",
            )
        }
        val sourceVideos = meta.optJSONArray("videos") ?: unavailable()
        // Keyed by (season, episode); if canonical episodes repeat a pair, associateBy keeps the
        // last one.
        val sourceEpisodes = canonical.episodes.associateBy { it.season to it.episode }
        val mapped = (0 until sourceVideos.length()).mapNotNull { index ->
            val video = sourceVideos.optJSONObject(index) ?: return@mapNotNull null
            val catalogEpisode = video.positiveInt("episode") ?: return@mapNotNull null
            val id = video.optString("id")
            // Covers a one-video entry whose id has no episode suffix.
            val singleEpisodeAnime = sourceVideos.length() == 1 && catalogEpisode == 1 && id == "kitsu:${anime.kitsuId}"
            val recognisedId = id == "kitsu:${anime.kitsuId}:$catalogEpisode" || singleEpisodeAnime
            if (!recognisedId || video.optString("imdb_id") != canonical.imdbId) return@mapNotNull null
            val season = video.nonNegativeInt("imdbSeason") ?: return@mapNotNull null
            val episode = video.positiveInt("imdbEpisode") ?: return@mapNotNull null
            // A video must point at an episode the canonical media already has, otherwise it is
            // dropped and later counted as missing.
            val source = sourceEpisodes[season to episode] ?: return@mapNotNull null
            val absolute = video.positiveInt("absoluteEpisode")
            // The title falls back from the video to the canonical episode to "Episode N"; the
            // canonical release date wins; the video's thumbnail is used only if it is a valid
            // https URL.
            AnimeEpisodeChoice(
                catalogEpisode = catalogEpisode,
                absoluteEpisode = absolute,
                title = video.string("title").ifBlank { source.title }.ifBlank { "Episode $catalogEpisode" },
                released = source.released.ifBlank { video.string("released") },
                thumbnail = artwork(video.string("thumbnail")).ifBlank { source.thumbnail },
                identity = PlaybackIdentity(canonical.imdbId, "series", canonical.title, season, episode),
            )
        }
        // Keep only mappings that are one-to-one in both directions.
        val unique = mapped.groupBy { it.catalogEpisode }.filterValues { it.size == 1 }.values.flatten()
        // A second pass drops canonical targets claimed twice; if catalog episodes 3 and 4 both
        // map to S1E5, both are removed.
        val validUnique = unique.groupBy { it.identity.season to it.identity.episode }.filterValues { it.size == 1 }.values.flatten().sortedBy { it.catalogEpisode }
        // toSortedMap orders seasons ascending, so season 0 comes first.
        val groups = validUnique.groupBy { it.identity.season }.toSortedMap().map { (season, episodes) ->
            AnimeEpisodeGroup(
                title = when {
                    anime.category == "special" && season == 0 -> "Specials and OVAs"
                    anime.category == "special" -> "Special presentation \u00b7 Season $season"
                    season == 0 -> "Specials"
                    else -> "Season $season"
                },
                season = season,
                episodes = episodes,
            )
        }
        // Counts every payload video, including malformed or skipped ones; with 12 videos and 10
        // verified, the result is 2.
        val missingMappings = sourceVideos.length() - validUnique.size
        return AnimeEpisodeCatalog(
            anime = anime,
            media = visible.copy(episodes = validUnique.map {
                EpisodeData(
                    season = it.identity.season,
                    episode = it.identity.episode,
                    title = it.title,
                    released = it.released,
                    thumbnail = it.thumbnail,
                )
            }),
            groups = groups,
            missingMappings = missingMappings,
            notice = when {
                // Checked in order: no verified episodes, then partial loss, then special, then
                // the default.
                validUnique.isEmpty() -> "Episode mappings for this anime entry could not be verified. Choose a matching title manually; no episodes have been substituted."
                missingMappings > 0 -> "$missingMappings episode ${if (missingMappings == 1) "mapping is" else "mappings are"} unavailable. Only verified episodes from this anime entry are shown."
                anime.category == "special" -> "Special or OVA presentation. Source searches and WeTrakr keep the original show episode numbers."
                else -> "Only this selected season or part is shown. Source searches and WeTrakr keep the original show episode numbers."
            },
        )
    }

    private fun JSONObject.positiveInt(key: String): Int? = nonNegativeInt(key)?.takeIf { it > 0 }
    private fun JSONObject.nonNegativeInt(key: String): Int? {
        // Only JSON numbers are accepted; a string such as "3" yields null.
        val number = opt(key) as? Number ?: return null
        val value = number.toLong()
        // Values must be whole numbers from 0 to 1,000,000; 2.5 becomes 2 as a Long, fails the
        // equality check and gives null.
        return value.takeIf { it in 0..1_000_000 && number.toDouble() == value.toDouble() }?.toInt()
    }
    /**
     * Non-string or absent values give an empty string.
     */
    private fun JSONObject.string(key: String): String = (opt(key) as? String)?.trim().orEmpty()
    /**
     * Returns the value only for an https URI with a non-blank host and no user info; anything
     * else, including unparsable input, gives an empty string.
     */
    private fun artwork(value: String): String {
        val checked = try {
            val uri = URI(value)
            val host = uri.host
            if (uri.scheme.equals("https", ignoreCase = true) && !host.isNullOrBlank() && uri.userInfo == null) value else null
        } catch (e: Exception) {
            return ""
        }
        return checked.orEmpty()
    }
    /**
     * Declared as Nothing so it can end elvis expressions; the message is shown to users.
     */
    private fun unavailable(): Nothing =
        throw ApiException(0, "Verified anime episode metadata is currently unavailable. Please try again later.")
}
