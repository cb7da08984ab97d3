/*
 * Bundles a titled season number with its list of episode choices.
 */
package dev.pov.tv.data

data class AnimeEpisodeGroup(
    val title: String,
    val season: Int,
    val episodes: List<AnimeEpisodeChoice>
)
