/*
 * Looks up external subtitles for the playing title from one or two remote JSON indexes, fetching
 * raw text through the injectable fetch function, which defaults to Net::raw. find checks the
 * identity and language first, then collects OpenSubtitles rows and, when a key is given, Wyzie
 * rows. A failure in either source becomes an empty list, so the other source can still
 * contribute. Each source keeps only rows with matching HTTPS URLs and language and scores them
 * with score against the file name. find then deduplicates, ranks and truncates the combined list.
 */
package dev.pov.tv.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Finds external subtitles from OpenSubtitles and, when a key is given, Wyzie.
 *
 * Only HTTPS subtitle URLs in the requested language are accepted. Results are
 * deduplicated by URL and ranked by how many words of their release name match
 * the playing file name.
 */
class ExternalSubtitles(
    private val fetch: (String) -> String = Net::raw,
) {
    /**
     * No request is made, and the result is empty, unless the id is "tt" followed by 5–12 digits
     * and the language code is exactly two characters.
     */
    fun find(
        identity: PlaybackIdentity,
        language: String,
        fileName: String,
        wyzieKey: String = "",
        limit: Int = 3,
    ) = if (IMDB.matches(identity.imdbId) && language.length == 2) {
        // OpenSubtitles rows are added first, so distinctBy keeps their entry when both sources
        // return the same URL, and the stable sort keeps that order among equal scores.
        buildList {
            addAll(runCatching { openSubtitles(identity, language, fileName) }.getOrDefault(emptyList()))
            if (wyzieKey.isNotBlank()) {
                addAll(runCatching { wyzie(identity, language, fileName, wyzieKey) }.getOrDefault(emptyList()))
            }
        }.distinctBy { it.url }.sortedByDescending { it.score }.take(limit)
    } else {
        emptyList()
    }

    private fun openSubtitles(
        identity: PlaybackIdentity,
        language: String,
        fileName: String,
    ): List<ExternalSubtitle> {
        // A series without a positive season and episode falls back to the bare id, so season 2
        // episode 5 requests "series/tt…:2:5.json" while season 0 requests "series/tt….json".
        val episode = identity.type == "series" && identity.season > 0 && identity.episode > 0
        val video =
            if (episode) {
                "${identity.imdbId}:${identity.season}:${identity.episode}"
            } else {
                identity.imdbId
            }
        val type = if (identity.type == "series") "series" else "movie"
        val data = JSONObject(fetch("$OPEN_SUBTITLES/subtitles/$type/$video.json"))
        val rows = data.optJSONArray("subtitles") ?: return emptyList()
        val code = iso3(language)
        return buildList {
            repeat(rows.length()) { index ->
                val item = rows.optJSONObject(index) ?: return@repeat
                val url = item.optString("url").takeIf { it.startsWith("https://") } ?: return@repeat
                // Both sides are compared as three-letter codes, so a row tagged "eng" matches a
                // request for "en".
                if (iso3(item.optString("lang")) != code) return@repeat
                // Rows whose season reads as 0 or is absent are kept for any episode; only rows
                // with a season set and a differing season or episode are skipped.
                if (episode &&
                    item.optInt("season") > 0 &&
                    (
                        item.optInt("season") != identity.season ||
                            item.optInt("episode") != identity.episode
                    )
                ) {
                    return@repeat
                }
                val release = item.optString("subtitleFileName").ifBlank { item.optString("movieReleaseName") }
                add(
                    ExternalSubtitle(
                        url = url,
                        language = language,
                        label = label(language, "OpenSubtitles"),
                        mime = SUBRIP,
                        score = score(fileName, release),
                    ),
                )
            }
        }
    }

    private fun wyzie(
        identity: PlaybackIdentity,
        language: String,
        fileName: String,
        key: String,
    ): List<ExternalSubtitle> {
        val episode = identity.type == "series" && identity.season > 0 && identity.episode > 0
        val query =
            buildString {
                append("id=${identity.imdbId}&language=$language&key=${Net.encode(key)}")
                if (episode) append("&season=${identity.season}&episode=${identity.episode}")
            }
        val rows = JSONArray(fetch("$WYZIE/search?$query"))
        return buildList {
            repeat(rows.length()) { index ->
                val item = rows.optJSONObject(index) ?: return@repeat
                val url = item.optString("url").takeIf { it.startsWith("https://") } ?: return@repeat
                if (!item.optString("language").equals(language, ignoreCase = true)) return@repeat
                // A missing format is treated as SubRip; unrecognised formats drop the row.
                val type = when (item.optString("format").lowercase()) {
                    "srt", "" -> SUBRIP
                    "vtt" -> VTT
                    "ass", "ssa" -> SSA
                    else -> return@repeat
                }
                // Uses the first non-blank of these fields, or an empty name, which scores 0.
                val release =
                    listOf("release", "fileName", "media").asSequence()
                        .map(item::optString).firstOrNull(String::isNotBlank).orEmpty()
                add(ExternalSubtitle(url, language, label(language, "Wyzie"), type, score(fileName, release)))
            }
        }
    }

    companion object {
        private const val OPEN_SUBTITLES = "https://opensubtitles-v3.strem.io"
        private const val WYZIE = "https://sub.wyzie.io"
        const val SUBRIP = "application/x-subrip"
        const val VTT = "text/vtt"
        const val SSA = "text/x-ssa"
        private val IMDB = Regex("tt[0-9]{5,12}")
        private val WORDS = Regex("[a-z0-9]+")
        private val NOISE = setOf("the", "a", "of", "and", "srt", "eng", "english", "sub", "subs", "mkv", "mp4")

        fun iso3(code: String): String {
            val value = code.trim().lowercase()
            if (value.isEmpty()) return ""
            // "pb" and "pob" are mapped to Portuguese directly.
            if (value == "pb" || value == "pob") return "por"
            // isO3Language throws when no three-letter code exists, and the input is then returned
            // unchanged; a blank result also falls back to the input.
            return runCatching { Locale.forLanguageTag(value).isO3Language }.getOrDefault(value).ifBlank { value }
        }

        fun label(language: String, source: String): String {
            val name = Locale.forLanguageTag(language).getDisplayLanguage(Locale.ENGLISH)
            return "${name.ifBlank { language }} · $source"
        }

        /**
         * Counts the distinct non-noise words of the file name that also occur in the release
         * name, e.g. "The.Office.S02E05.1080p.mkv" against "Office S02E05 720p" gives {office,
         * s02e05} = 2.
         */
        fun score(fileName: String, releaseName: String): Int {
            val words =
                WORDS.findAll(fileName.lowercase())
                    .map(MatchResult::value).filterNot(NOISE::contains).toSet()
            // A file name made only of noise words or punctuation scores 0 for every release.
            if (words.isEmpty()) return 0
            return WORDS.findAll(releaseName.lowercase())
                .map(MatchResult::value).filter(words::contains).toSet().size
        }
    }
}
