/*
 * Holds one episode's season and episode numbers, title, and optional text fields that default to
 * empty.
 */
package dev.pov.tv.data

data class EpisodeData(
    val season: Int,
    val episode: Int,
    val title: String,
    val released: String = "",
    val thumbnail: String = "",
    val overview: String = "",
)
