/*
 * Sorts titles related to an anime into seasons, movies, specials and other series, with a
 * truncation flag and notice.
 */
package dev.pov.tv.data

data class AnimeRelated(
    val seasons: List<AnimeTitle>,
    val movies: List<AnimeTitle>,
    val specials: List<AnimeTitle>,
    val otherSeries: List<AnimeTitle> = emptyList(),
    val truncated: Boolean = false,
    val notice: String =
        "Catalog-linked seasons and story parts, movies, and extras are listed separately."
)
