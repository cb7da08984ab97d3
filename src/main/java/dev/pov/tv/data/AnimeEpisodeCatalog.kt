/*
 * Bundles an anime title, its media, episode groups, unverified-mapping count and notice.
 */
package dev.pov.tv.data

internal data class AnimeEpisodeCatalog(
    val anime: AnimeTitle,
    val media: MediaItemData,
    val groups: List<AnimeEpisodeGroup>,
    val missingMappings: Int = 0,
    val notice: String = "",
)
