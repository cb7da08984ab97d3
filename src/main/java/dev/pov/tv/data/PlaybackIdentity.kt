/*
 * Converts an identity to JSON and back with the same five keys, so a saved entry round-trips.
 */
package dev.pov.tv.data

import org.json.JSONObject

/** What is playing: a movie has season and episode 0. */
data class PlaybackIdentity(
    val imdbId: String,
    val type: String,
    val title: String,
    val season: Int = 0,
    val episode: Int = 0,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("imdbId", imdbId).put("type", type).put("title", title)
        .put("season", season).put("episode", episode)

    companion object {
        // A missing imdbId or type makes getString throw. A missing title, season or episode reads
        // as "" or 0, which makes it a movie.
        fun fromJson(json: JSONObject) = PlaybackIdentity(
            json.getString("imdbId"),
            json.getString("type"),
            json.optString("title"),
            json.optInt("season"),
            json.optInt("episode"),
        )
    }
}
