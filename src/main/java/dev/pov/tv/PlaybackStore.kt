/*
 * Keeps two lists in one private SharedPreferences file named "playback", both stored as JSON
 * arrays: recently watched items and pending progress updates. save and recent handle the history,
 * capped at 40 entries with the newest first. continueWatching and resume read that history and
 * filter it by position, and continueWatching also skips entries whose token is in the set kept by
 * hide and show. queue, discard, acknowledge and clearPending manage the pending list, which holds
 * at most one entry per media item, each tagged with a random revision. Every read and write locks
 * on one object shared by all instances.
 */
package dev.pov.tv

import android.content.Context
import android.content.SharedPreferences
import dev.pov.tv.data.PlaybackIdentity
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * pendingKey only names the preference holding the pending list, while the "recent" and
 * "hiddenContinue" keys are fixed.
 */
class PlaybackStore(context: Context, private val pendingKey: String = "pending") {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences("playback", Context.MODE_PRIVATE)

    fun save(key: String, title: String, identity: PlaybackIdentity?, position: Long, duration: Long) {
        synchronized(lock) {
            // Invalid progress is dropped silently and nothing is written.
            if (position < 0 || duration <= 0) return
            // Removing any entry with the same key and inserting at index 0 moves a replayed item
            // to the front, and take(40) then drops the oldest.
            val items = recent().filterNot { it.key == key }.toMutableList()
            items.add(0, Recent(key, title, identity, position, duration))
            val array = JSONArray()
            items.take(40).forEach { array.put(JSONObject().put("key", it.key).put("title", it.title).put("identity", it.identity?.toJson()).put("position", it.position).put("duration", it.duration)) }
            // apply writes in the background and reports no failure, unlike the pending writes
            // below, which commit and check.
            preferences.edit().putString("recent", array.toString()).apply()
        }
    }

    /**
     * If the stored text fails to parse, or any object lacks key or title, the whole list comes
     * back empty; non-object elements are skipped.
     */
    fun recent(): List<Recent> = synchronized(lock) { try {
        val array = JSONArray(preferences.getString("recent", "[]"))
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            Recent(item.getString("key"), item.getString("title"), item.optJSONObject("identity")?.let { PlaybackIdentity.fromJson(it) }, item.optLong("position"), item.optLong("duration"))
        }
    } catch (_: Exception) { emptyList() } }

    /**
     * With a non-blank imdbId the token names the media itself, so hiding matches any key with the
     * same type, id, season and episode; otherwise it falls back to "key:" plus the key.
     */
    private fun hiddenToken(key: String, identity: PlaybackIdentity?) = identity?.takeIf { it.imdbId.isNotBlank() }?.let { "media:${it.type}:${it.imdbId}:${it.season}:${it.episode}" } ?: "key:$key"

    fun isHidden(key: String = "", identity: PlaybackIdentity?) = synchronized(lock) { hiddenToken(key, identity) in (preferences.getStringSet("hiddenContinue", emptySet()) ?: emptySet()) }

    /**
     * For a duration of 1,000,000, positions below 950,000 stay in the list.
     */
    fun continueWatching() = recent().filter { it.position < it.duration * 0.95 && !isHidden(it.key, it.identity) }

    fun hide(key: String = "", identity: PlaybackIdentity?) = synchronized(lock) {
        // The returned set is copied before adding, since SharedPreferences sets must not be
        // modified in place.
        val hidden = preferences.getStringSet("hiddenContinue", emptySet()).orEmpty().toMutableSet().apply { add(hiddenToken(key, identity)) }
        check(preferences.edit().putStringSet("hiddenContinue", hidden).commit())
    }

    fun show(key: String, identity: PlaybackIdentity?) = synchronized(lock) {
        val hidden = preferences.getStringSet("hiddenContinue", emptySet()).orEmpty().toMutableSet()
        if (hidden.remove(hiddenToken(key, identity))) check(preferences.edit().putStringSet("hiddenContinue", hidden).commit())
    }

    /**
     * Example: 20,000 of 3,600,000 gives 0 because it is under 30 seconds, while 600,000 of
     * 3,600,000 gives 600,000.
     */
    fun resume(key: String): Long = recent().firstOrNull { it.key == key }?.takeIf { it.position > 30_000L && it.duration > 0L && it.position < it.duration * 0.95 }?.position ?: 0L

    data class Recent(val key: String, val title: String, val identity: PlaybackIdentity?, val position: Long, val duration: Long)

    data class Pending(
        val identity: PlaybackIdentity, val percent: Double, val action: String,
        val revision: String, val accountRevision: String = "", val timestamp: String = "",
        val scrobbleRevision: String = "",
    )

    /**
     * Any pending entry for the same media is replaced and the new one is appended; the returned
     * revision is what acknowledge needs.
     */
    fun queue(identity: PlaybackIdentity, percent: Double, action: String, accountRevision: String = "", timestamp: String = Instant.now().toString(), scrobbleRevision: String = ""): String = synchronized(lock) {
        require(percent in 0.0..100.0) { "Invalid playback progress." }
        require(action in setOf("start", "pause", "stop")) { "Invalid playback action." }
        val revision = UUID.randomUUID().toString()
        val updated = pendingLocked().filterNot { sameMedia(it.identity, identity) }
            .toMutableList()
            .apply { add(Pending(identity, percent, action, revision, accountRevision, timestamp, scrobbleRevision)) }
        writePending(updated)
        revision
    }

    fun discard(identity: PlaybackIdentity) = synchronized(lock) { writePending(pendingLocked().filterNot { sameMedia(it.identity, identity) }) }

    fun pending(): List<Pending> = synchronized(lock) { pendingLocked() }

    /**
     * A newer queue call for the same media gets a new revision, so acknowledging the older one
     * leaves the newer update in place.
     */
    fun acknowledge(identity: PlaybackIdentity, revision: String) {
        if (revision.isBlank()) return
        synchronized(lock) {
            val current = pendingLocked()
            val updated = current.filterNot { it.revision == revision && sameMedia(it.identity, identity) }
            if (updated.size != current.size) writePending(updated)
        }
    }

    fun clearPending() = synchronized(lock) {
        check(preferences.edit().remove(pendingKey).commit()) { "Pending playback updates could not be removed." }
    }

    private fun pendingLocked(): List<Pending> {
        // Unlike recent, unreadable pending data throws instead of reading as empty.
        val array = try { JSONArray(preferences.getString(pendingKey, "[]"))
        } catch (_: Exception) { throw IllegalStateException("Saved playback updates could not be read.") }
        var migrated = false
        // Entries saved without a revision get a fresh one and are written back.
        return (0 until array.length()).map { index -> try {
            // One malformed entry fails the whole read.
            val item = array.getJSONObject(index)
            val existing = item.optString("revision")
            val revision = existing.ifBlank { migrated = true; UUID.randomUUID().toString() }
            Pending(PlaybackIdentity.fromJson(item.getJSONObject("identity")), item.getDouble("percent"), item.getString("action"), revision, item.optString("accountRevision"), item.optString("timestamp"), item.optString("scrobbleRevision"))
        } catch (_: Exception) { throw IllegalStateException("A saved playback update could not be read.") } }.also { if (migrated) writePending(it) }
    }

    private fun writePending(items: List<Pending>) {
        val array = JSONArray(); items.forEach { array.put(JSONObject().put("identity", it.identity.toJson()).put("percent", it.percent).put("action", it.action).put("revision", it.revision).put("accountRevision", it.accountRevision).put("timestamp", it.timestamp).put("scrobbleRevision", it.scrobbleRevision)) }
        check(preferences.edit().putString(pendingKey, array.toString()).commit()) { "Playback updates could not be saved." }
    }

    /**
     * Compares type, imdbId, season and episode only, so playback keys play no part.
     */
    private fun sameMedia(first: PlaybackIdentity, second: PlaybackIdentity) = first.imdbId == second.imdbId && first.type == second.type && first.season == second.season && first.episode == second.episode

    /**
     * Lives in the companion object, so the lock is shared across every instance.
     */
    companion object { private val lock = Any() }
}
