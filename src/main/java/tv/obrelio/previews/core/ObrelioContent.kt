package tv.obrelio.previews.core

/**
 * What is playing, by IMDb id; a movie has no season or episode.
 */
data class ObrelioContent(
    val imdbId: String,
    val season: Int? = null,
    val episode: Int? = null,
)
