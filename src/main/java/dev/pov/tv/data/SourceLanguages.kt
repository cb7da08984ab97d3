package dev.pov.tv.data

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Detects the audio/subtitle languages a stream's description announces.
 */
object SourceLanguages {
    private const val EDGE_BEFORE = "(?<![\\p{L}\\p{N}])"
    private const val EDGE_AFTER = "(?![\\p{L}\\p{N}])"

    // Each language's audio vocabulary as regex alternatives — codes, regional
    // tags and flags. Plain alternatives are wrapped for word edges; ones
    // containing an emoji match bare.
    private val AUDIO_WORDS: Map<String, List<String>> = mapOf(
        "en" to listOf("eng", "🇬🇧", "🇺🇸"),
        "pt" to listOf("por", "portugues", "brazilian", "pt[ ._-]?br", "pt[ ._-]?pt", "dublado", "dub[ ._-]?pt", "🇧🇷", "🇵🇹"),
        "es" to listOf("spa", "esp", "espanol", "castellano", "latino", "es[ ._-]?mx", "🇪🇸", "🇲🇽"),
        "fr" to listOf("fre", "fra", "vff", "vfq", "vfi", "vf2", "truefrench", "🇫🇷"),
        "de" to listOf("ger", "deu", "🇩🇪"),
        "it" to listOf("ita", "🇮🇹"),
        "hi" to listOf("hin", "🇮🇳"),
        "ur" to listOf("urd", "🇵🇰"),
        "ar" to listOf("ara", "🇸🇦", "🇪🇬", "🇦🇪"),
        "ru" to listOf("rus", "🇷🇺"),
        "ja" to listOf("jpn", "jap", "🇯🇵"),
        "ko" to listOf("kor", "🇰🇷"),
        "zh" to listOf("chi", "zho", "chs", "cht", "mandarin", "cantonese", "🇨🇳", "🇹🇼", "🇭🇰"),
        "tr" to listOf("tur", "🇹🇷"),
        "pl" to listOf("pol", "pldub", "🇵🇱"),
        "nl" to listOf("dut", "nld", "🇳🇱"),
        // No extra words: these are matched by their display names only.
        "ta" to listOf(),
        "te" to listOf(),
        "ml" to listOf(),
        "bn" to listOf(),
    )

    private val SUBTITLE_WORDS: Map<String, List<String>> = mapOf(
        "pt" to listOf("legendado", "legendas?"),
        "fr" to listOf("vostfr"),
        "es" to listOf("subtitulado"),
    )

    // VOSTFR means original audio with French subtitles, so French is dropped
    // from the audio languages when it appears.
    private val vostfr = "(?i)(?<![\\p{L}\\p{N}])vostfr(?![\\p{L}\\p{N}])".toRegex()

    private val segments = "\\n| \u00b7 | \\| ".toRegex()
    private val subtitleLine = "(?i)^\\s*(?:\uD83D\uDCAC|\uD83D\uDCDD|sub(?:title)?s?\\s*:)".toRegex()
    // Matches a line that starts with an audio/language glyph.
    private val audioLine = Regex("^\\s*(?:\uD83C\uDF10|\uD83C\uDF0E|\uD83C\uDF0D|\uD83D\uDDE3|\uD83D\uDD0A)")

    /**
     * Anchored to the end of the 12-character prefix: "subs: " directly before a language marks it
     * as subtitles, but one farther back does not.
     */
    private val subtitleBefore = "(?i)(?:sub(?:title)?s?|\uD83D\uDCAC|\uD83D\uDCDD)[\\s:._\\-\\[(]{0,3}$".toRegex()
    private val subtitleAfter = "(?i)^[\\s._\\-\\])]{0,3}(?:sub(?:title)?s?|subbed|legendado)$EDGE_AFTER".toRegex()
    /**
     * The trailing lookahead rejects "multi sub" and "dual-subs", so only multi or dual audio sets
     * the flag.
     */
    private val multi = "(?i)$EDGE_BEFORE(?:multi|dual)(?:[ ._-]?audio)?$EDGE_AFTER(?![ ._-]?sub)".toRegex()

    private class Scanner(val codes: List<String>, val regex: Regex)

    private val subtitleWords: Map<String, Regex> = SUBTITLE_WORDS.mapValues { (_, words) ->
        "(?i)$EDGE_BEFORE(?:${words.joinToString("|")})$EDGE_AFTER".toRegex()
    }

    private val scanners = HashMap<Set<String>, Scanner>()

    data class Detected(val audio: Set<String>, val subtitles: Set<String>, val multiAudio: Boolean)

    // Regex alternatives for one language: its English and native display
    // names plus its audio words. Word-like parts are edge-bounded, emoji
    // parts match bare.
    private fun alternatives(code: String): String {
        val locale = Locale.forLanguageTag(code)
        val names = listOf(locale.getDisplayLanguage(Locale.ENGLISH), locale.getDisplayLanguage(locale))
            .filter { it.length > 2 && !it.equals(code, true) }
            .map { Regex.escape(it) }
        val (bare, edged) = (AUDIO_WORDS[code] ?: emptyList()).partition {
            // A surrogate character marks an emoji alternative; edge lookarounds would stop flags
            // from matching when they sit next to letters, so these stay bare.
            it.any { ch -> Character.isSurrogate(ch) }
        }
        val edgedExpr = (names + edged).distinct().joinToString("|")
            .takeIf { it.isNotEmpty() }?.let { "$EDGE_BEFORE(?:$it)$EDGE_AFTER" }
        val bareExpr = bare.joinToString("|").takeIf { it.isNotEmpty() }
        return listOfNotNull(edgedExpr, bareExpr).joinToString("|")
    }

    // One combined regex with a named group per language, cached per language set.
    private fun scanner(extra: Collection<String>): Scanner {
        // The built-in languages are always scanned; extra codes only add to them, and empty or
        // "off" entries are ignored.
        val codes = (AUDIO_WORDS.keys + extra)
            .filter { it.isNotEmpty() && it != "off" }.toSet()
        // The cache is a plain HashMap shared by all callers, so lookups and inserts are
        // serialised on it.
        return synchronized(scanners) {
            scanners.getOrPut(codes) {
                // Codes that yield no alternatives are dropped here, so group numbers follow this
                // filtered list and can differ from positions in the code set.
                val languages = codes.toList().filter { alternatives(it).isNotEmpty() }
                val regex = "(?i)${languages.mapIndexed { i, code ->
                    "(?<l$i>${alternatives(code)})"
                }.joinToString("|")}".toRegex()
                Scanner(languages, regex)
            }
        }
    }

    fun detect(text: String, extra: Collection<String> = emptyList()): Detected {
        // Only the first 4000 characters are scanned, which bounds regex work on long
        // descriptions.
        val s = text.take(4000)
        val scanner = scanner(extra)
        val audio = linkedSetOf<String>()
        val subtitles = linkedSetOf<String>()
        // Splitting on newlines, " · " and " | " keeps subtitle and audio lines from claiming
        // languages in neighbouring segments.
        for (line in s.split(segments)) {
            // Subtitle and audio lines claim every language they name; elsewhere
            // the text right around a match decides.
            val isSubtitleLine = subtitleLine.containsMatchIn(line)
            val isAudioLine = audioLine.containsMatchIn(line)
            for (m in scanner.regex.findAll(line)) {
                // Every scanner pattern is a chain of named groups l0, l1, …, so exactly one group
                // is non-null per match, and its index picks the code from the filtered list.
                val idx = scanner.codes.indices.first { m.groups["l$it"] != null }
                val code = scanner.codes[idx]
                // Up to 12 characters of context on each side of the match.
                val before = line.substring(max(0, m.range.first - 12), m.range.first)
                // The range's last index is inclusive, so the after-context starts at last + 1;
                // last + 13 gives at most 12 characters.
                val after = line.substring(m.range.last + 1, min(line.length, m.range.last + 13))
                when {
                    isSubtitleLine -> subtitles += code
                    isAudioLine -> audio += code
                    else -> when {
                        subtitleBefore.containsMatchIn(before) -> subtitles += code
                        subtitleAfter.containsMatchIn(after) -> subtitles += code
                        else -> audio += code
                    }
                }
            }
        }
        for ((code, word) in subtitleWords) {
            // These words imply a subtitle language even when the language itself is never named.
            if (word.containsMatchIn(s)) subtitles += code
        }
        // This runs after the subtitle pass, so French stays listed as a subtitle while leaving
        // the audio set.
        if (vostfr.containsMatchIn(s)) audio.remove("fr")
        return Detected(audio, subtitles, multi.containsMatchIn(s))
    }
}
