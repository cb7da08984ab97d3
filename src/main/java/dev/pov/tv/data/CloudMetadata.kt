/*
 * Turns a video file path into a search query and then picks the one candidate item it names.
 * `query` drops the directory, extension and bracketed tags, and turns dots and underscores into
 * spaces. It then cuts the title at the earliest season, year or quality marker, and a season
 * marker sets the type to "series". `match` compares titles reduced to lowercase letters and
 * digits, then filters by type and year.
 */
package dev.pov.tv.data

object CloudMetadata {
    data class Query(val title: String, val year: String, val type: String?)

    fun query(filename: String): Query? {
        val raw = filename.substringAfterLast('/').substringAfterLast('\\')
        val file = raw.replace(Regex("\\.(mkv|mp4|m4v|avi|mov|webm|ts|m2ts)$", RegexOption.IGNORE_CASE), "")
        val text = file.replace(Regex("\\[[^]]*]"), " ").replace('.', ' ').replace('_', ' ')
        val season = Regex("(?i)\\b(?:s\\d{1,2}(?:e\\d{1,3})?|\\d{1,2}x\\d{1,3})\\b").find(text)
        // A year only counts once some title text precedes it.
        val year = Regex("\\b(?:19|20)\\d{2}\\b").findAll(text)
            .firstOrNull { it.range.first > 0 && text.take(it.range.first).isNotBlank() }
        val quality = Regex("(?i)\\b(?:2160p|1080p|720p|480p|4k|web[ -]?dl|webrip|bluray|brrip|hdtv|remux)\\b").find(text)
        /**
         * The title ends at the earliest marker found. For example, "Movie Name 2010 1080p" is cut
         * at index 11 ("2010"), which gives "Movie Name".
         */
        val end = listOf(season?.range?.first, year?.range?.first, quality?.range?.first).filterNotNull().minOrNull() ?: text.length
        val title = text.take(end).trim(' ', '-', '(', ')')
        if (title.length < 2) return null
        return Query(title, year?.value.orEmpty(), season?.let { "series" })
    }

    private fun normalize(text: String): String = text.lowercase().filter { it.isLetterOrDigit() }

    fun match(query: Query, candidates: List<MediaItemData>): MediaItemData? {
        val normalizedTitle = normalize(query.title)
        val exact = candidates
            .filter { normalize(it.title) == normalizedTitle && (query.type == null || it.type == query.type) }
            .distinctBy { it.type to it.imdbId }
        val narrowed = if (query.year.isNotBlank()) exact.filter { it.year.take(4) == query.year } else exact
        // Returns null when nothing is left or when more than one distinct (type, imdbId) pair is
        // left.
        return narrowed.singleOrNull()
    }
}
