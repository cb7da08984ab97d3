/*
 * Holds an immutable set of watched keys: movies and shows by plain id, and episodes as
 * id:season:number strings built by key. with() returns a new copy, and toJson and fromJson
 * round-trip the three sets for disk.
 */
package dev.pov.tv.data

import org.json.JSONArray
import org.json.JSONObject

/** What the account has watched: movie, show and episode keys. */
data class WatchedState(
    val movies: Set<String> = emptySet(),
    val shows: Set<String> = emptySet(),
    val episodes: Set<String> = emptySet(),
) {
    fun movie(imdb: String) = imdb in movies
    fun show(imdb: String) = imdb in shows
    /**
     * Builds the same string as key, so key("abc", 2, 5) and episode("abc", 2, 5) both use
     * "abc:2:5".
     */
    fun episode(imdb: String, season: Int, number: Int) = "$imdb:$season:$number" in episodes

    /** Returns a copy with [identity] marked as watched. */
    fun with(identity: PlaybackIdentity): WatchedState = if (identity.type == "movie") {
        copy(movies = movies + identity.imdbId)
    } else {
        // Any type other than "movie" lands in episodes; shows is never changed here.
        copy(episodes = episodes + key(identity.imdbId, identity.season, identity.episode))
    }

    /** Disk shape for [WatchedCache]. */
    fun toJson(): JSONObject = JSONObject()
        .put("movies", JSONArray(movies.toList()))
        .put("shows", JSONArray(shows.toList()))
        .put("episodes", JSONArray(episodes.toList()))

    companion object {
        val EMPTY = WatchedState()
        fun key(imdb: String, season: Int, number: Int) = "$imdb:$season:$number"

        // A missing array gives an empty set; blank entries are dropped and duplicates collapse.
        private fun JSONObject.set(name: String): Set<String> =
            optJSONArray(name)?.let { a ->
                (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }.toSet()
            } ?: emptySet()

        fun fromJson(json: JSONObject) = WatchedState(
            movies = json.set("movies"),
            shows = json.set("shows"),
            episodes = json.set("episodes"),
        )
    }
}
