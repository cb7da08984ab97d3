package dev.pov.tv.data

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** The JSON shapes WeTrakr and Simkl share: titles by IMDb id, playback entries and sync bodies. */
internal object TrackerJson {
    /**
     * A null array gives an empty list, and elements that are not objects are dropped.
     */
    fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull(array::optJSONObject)

    /** A title object ({title, year, ids: {imdb}}) as a catalog item, its images blank; null without an IMDb id. */
    fun item(json: JSONObject?, type: String): MediaItemData? {
        val imdb = json?.optJSONObject("ids")?.optString("imdb").orEmpty()
        // Without an IMDb id starting with "tt" the title is dropped; a missing or zero year
        // becomes "".
        if (json == null || !imdb.startsWith("tt")) return null
        return MediaItemData(imdb, type, json.optString("title"), json.optInt("year").takeIf { it > 0 }?.toString().orEmpty())
    }

    /** An entry holding a movie or a show; anything else (a person, a season) is null. */
    fun entry(entry: JSONObject): MediaItemData? =
        item(entry.optJSONObject("movie"), "movie") ?: item(entry.optJSONObject("show"), "series")

    /** A playback entry: a movie, or a show with its episode (WeTrakr names its number "number", Simkl "episode"). */
    fun identity(entry: JSONObject): PlaybackIdentity? {
        val title = entry(entry) ?: return null
        // With no episode object, season and episode read 0: a movie, or a show as a whole.
        val episode = entry.optJSONObject("episode") ?: JSONObject()
        // "number" is read first, then "episode"; when both are missing the episode is 0.
        return PlaybackIdentity(title.imdbId, title.type, title.title, episode.optInt("season"), episode.optInt("number", episode.optInt("episode")))
    }

    /**
     * Matches on IMDb id, season and episode only, ignoring type and title; a null first never
     * matches.
     */
    fun same(first: PlaybackIdentity?, second: PlaybackIdentity) =
        first != null && first.imdbId == second.imdbId && first.season == second.season && first.episode == second.episode

    /** {"movies": [item]} or {"shows": [item]}, the item carrying the title's IMDb id. */
    fun body(identity: PlaybackIdentity, item: JSONObject = JSONObject()): JSONObject = JSONObject()
        .put(if (identity.type == "movie") "movies" else "shows", JSONArray().put(item.put("ids", JSONObject().put("imdb", identity.imdbId))))

    /** A history body: the movie, the episode, or (episode 0) the whole show, watched at [watchedAt] (blank: now). */
    fun history(identity: PlaybackIdentity, watchedAt: String): JSONObject {
        val at = watchedAt.ifBlank { null }
        val item = JSONObject()
        // putOpt leaves watched_at out when [at] is null, so a blank time means "now" on the
        // service side.
        if (identity.type == "movie" || identity.episode <= 0) item.putOpt("watched_at", at)
        else item.put("seasons", JSONArray().put(JSONObject().put("number", identity.season)
            .put("episodes", JSONArray().put(JSONObject().put("number", identity.episode).putOpt("watched_at", at)))))
        return body(identity, item)
    }

    /** A scrobble body: the movie, or the show with its episode, at [percent]; null for a whole show or a bad percent. */
    fun scrobble(identity: PlaybackIdentity, percent: Double): JSONObject? {
        // Checked before clamping because coerceIn cannot bound NaN, and org.json refuses a
        // non-finite number.
        if (!percent.isFinite()) return null
        val ids = JSONObject().put("ids", JSONObject().put("imdb", identity.imdbId))
        // Out-of-range values are clamped, so 130.0 is sent as 100.0 and -5.0 as 0.0.
        val body = JSONObject().put("progress", percent.coerceIn(0.0, 100.0))
        return when {
            identity.type == "movie" -> body.put("movie", ids)
            // A series with episode 0 is a whole show, which cannot be scrobbled.
            identity.type == "series" && identity.episode > 0 -> body.put("show", ids)
                .put("episode", JSONObject().put("season", identity.season).put("number", identity.episode))
            else -> null
        }
    }

    /** Whether the ISO instant [first] is after [second]; an unreadable one is not. */
    fun later(first: String, second: String) =
        runCatching { Instant.parse(first).isAfter(Instant.parse(second)) }.getOrDefault(false)
}
