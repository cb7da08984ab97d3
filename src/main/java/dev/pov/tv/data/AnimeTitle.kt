/*
 * Describes one anime catalog entry and derives a display category and a playback notice from its
 * fields.
 */
package dev.pov.tv.data

data class AnimeTitle(
    val kitsuId: String,
    val title: String,
    val type: String,
    val year: String = "",
    val poster: String = "",
    val background: String = "",
    val description: String = "",
    val subtype: String = "",
    val genres: List<String> = emptyList(),
    internal val traktId: String = "",
    internal val tvdbId: String = "",
    val startDate: String = "",
    val relationRole: String = ""
) {
    /**
     * Subtype is matched case-insensitively and wins over type, so subtype "ONA" with relationRole
     * "summary" gives "special"; an unknown or empty subtype gives "movie" only when type is
     * exactly "movie".
     */
    val category: String
        get() = when (subtype.lowercase()) {
            "movie" -> "movie"
            "tv", "ona" ->
                if (relationRole == "summary") "special" else "series"
            "special", "ova" -> "special"
            else -> if (type == "movie") "movie" else "series"
        }

    /**
     * Chosen by type alone, so every type except exactly "series" gets the provider notice.
     */
    val mappingNotice: String
        get() = if (type == "series")
            "Only this anime season or part's verified episodes are shown, using their original show episode numbers."
        else
            "Playback availability depends on your source provider and TorBox."
}
