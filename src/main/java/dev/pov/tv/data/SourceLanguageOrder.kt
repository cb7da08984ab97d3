/*
 * Ranks sources by how well the languages detected in their title and detail text match a
 * preferred audio, subtitle and fallback language. Detection results are memoized per source
 * instance under a lock, so the match helpers and sorting share one result. sorted applies the
 * base order, finds the most common single audio language, then stable-sorts by a combined score.
 */
package dev.pov.tv.data

import java.util.IdentityHashMap

data class SourceLanguageOrder(
    val audio: String,
    val subtitle: String,
    val fallback: String = "",
) {
    private val subtitleCode: String =
        if (subtitle == "off") "" else subtitle
    /**
     * Keyed by object identity, so an equal but distinct source is detected again, and no entry is
     * ever removed.
     */
    private val cache = IdentityHashMap<SourceItem, SourceLanguages.Detected>()

    val active: Boolean get() = audio.isNotEmpty() || subtitleCode.isNotEmpty()

    fun detect(source: SourceItem): SourceLanguages.Detected = synchronized(cache) {
        cache.getOrPut(source) {
            SourceLanguages.detect(
                source.title + " · " + source.detail,
                listOf(audio, subtitleCode, fallback),
            )
        }
    }

    fun audioMatch(source: SourceItem): Boolean =
        audio.isNotEmpty() && audio in detect(source).audio

    fun multiAudio(source: SourceItem): Boolean =
        audio.isNotEmpty() && !audioMatch(source) && detect(source).multiAudio

    fun subtitleMatch(source: SourceItem): Boolean =
        subtitleCode.isNotEmpty() && subtitleCode in detect(source).subtitles

    fun originalLanguage(sources: List<SourceItem>): String {
        val counts = sources
            .mapNotNull { detect(it).audio.singleOrNull() }
            .groupingBy { it }
            .eachCount()
        // An empty list, or one where no source has exactly one audio language, yields "en".
        val max = counts.values.maxOrNull() ?: return "en"
        val top = counts.filterValues { it == max }.keys
        // A tie favours "en", otherwise the first tied language in list order.
        return if ("en" in top) "en" else top.first()
    }

    private fun audioGroup(found: SourceLanguages.Detected, original: String): Int = when {
        audio.isEmpty() || audio in found.audio -> 0
        // Here a source with no detected audio is assumed to be in the original language.
        found.audio.isEmpty() && !found.multiAudio && original == audio -> 1
        found.multiAudio -> 2
        fallback.isNotEmpty() && (fallback in found.audio || (found.audio.isEmpty() && original == fallback)) -> 3
        found.audio.isEmpty() -> 4
        else -> 5
    }

    fun sorted(sources: List<SourceItem>, base: SourceSortOrder): List<SourceItem> {
        val list = base.sorted(sources)
        if (!active) return list
        val original = originalLanguage(list)
        return list
            .map { s ->
                val found = detect(s)
                val subTier = when {
                    subtitleCode.isEmpty() || subtitleCode in found.subtitles -> 0
                    fallback.isNotEmpty() && fallback in found.subtitles -> 1
                    else -> 2
                }
                // The subtitle tier stays below 3, so the audio group dominates: group 2 with tier
                // 1 scores 7, which sorts ahead of group 3 with tier 0 at 9.
                s to (audioGroup(found, original) * 3 + subTier)
            }
            .sortedBy { it.second }   // stable: preserves the base order within a tier
            .map { it.first }
    }
}
