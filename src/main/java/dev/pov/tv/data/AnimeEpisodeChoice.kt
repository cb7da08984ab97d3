/*
 * Immutable value for one pickable episode, tying its catalog number to a playback identity.
 */
package dev.pov.tv.data

data class AnimeEpisodeChoice(
    val catalogEpisode: Int,
    val absoluteEpisode: Int?,
    val title: String,
    val released: String,
    val thumbnail: String,
    val identity: PlaybackIdentity
)
