/*
 * Contract for a tracking service: device-code sign-in by startDeviceAuth, then repeated
 * pollDeviceAuth with the returned DeviceAuth, or cancelDeviceAuth; reads of continue-watching,
 * lists, watchlist and watch history; and writes of progress and watch marks. Write calls that
 * take revision strings default them to accountRevision() or scrobbleRevision(), read at call
 * time, so a caller holding an older value must pass it explicitly.
 */
package dev.pov.tv.data

import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONException

/**
 * The tracker the user may connect for watchlists, watch-history and
 * cross-device Continue Watching.
 */
interface Tracker {
    val name: String

    fun connected(): Boolean
    fun accountRevision(): String
    fun disconnect()
    fun startDeviceAuth(): DeviceAuth
    fun pollDeviceAuth(auth: DeviceAuth): Boolean
    /**
     * The argument defaults to null, so callers may cancel without holding the DeviceAuth from
     * startDeviceAuth.
     */
    fun cancelDeviceAuth(auth: DeviceAuth? = null)

    fun continueWatching(): List<Pair<PlaybackIdentity, Double>>
    fun allowPlayback(identity: PlaybackIdentity)
    /** Removes the resume point for [identity] on the given account [revision]. */
    fun removeContinueWatching(identity: PlaybackIdentity, revision: String = accountRevision())
    fun nextEpisodes(): List<PlaybackIdentity>

    /**
     * An implementation may override this getter; otherwise every tracker reports list support.
     */
    val supportsLists: Boolean
        get() = true
    fun lists(): List<Pair<String, String>>
    fun listItems(id: String): List<MediaItemData>
    fun removeListItem(listId: String, identity: PlaybackIdentity)

    fun watchlist(type: String): List<MediaItemData>
    fun setWatchlist(identity: PlaybackIdentity, add: Boolean)
    /** Watch-history of the connected account. */
    @Throws(ApiException::class)
    fun watched(): WatchedState

    /** Revision of [watched]. */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun watchedStamp(): String
    fun scrobbleRevision(): String
    fun scrobblingEnabled(): Boolean
    fun setScrobblingEnabled(enabled: Boolean)
    fun refreshCaches()

    fun likedLists(): List<Pair<String, String>>
    fun likedListPreview(id: String): List<MediaItemData>
    fun likedListItems(id: String): List<MediaItemData>

    /**
     * expectedScrobbleRevision defaults to this tracker's scrobbleRevision(), evaluated anew at
     * each call, so leaving it out passes the current value rather than one captured earlier.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun progressForAccount(
        identity: PlaybackIdentity,
        percent: Double,
        action: String,
        revision: String,
        expectedScrobbleRevision: String = scrobbleRevision(),
    ): Boolean
    fun markWatched(identity: PlaybackIdentity)
    /**
     * Takes the same revision arguments as progressForAccount, plus a timestamp string.
     */
    @Throws(ApiException::class, JSONException::class)
    fun restoreProgress(
        identity: PlaybackIdentity,
        percent: Double,
        action: String,
        timestamp: String,
        revision: String,
        expectedScrobbleRevision: String = scrobbleRevision(),
    ): Boolean
}
