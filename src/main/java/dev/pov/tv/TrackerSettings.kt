package dev.pov.tv

import android.content.Context
import dev.pov.tv.data.SecureStore
import dev.pov.tv.data.SimklApi
import dev.pov.tv.data.Tracker
import dev.pov.tv.data.Trackers
import dev.pov.tv.data.WatchedCache
import dev.pov.tv.data.WatchedState
import dev.pov.tv.data.WeTrakrApi
import java.io.File

/** The selected tracker, built as the playback session builds it. */
internal fun selectedTracker(store: SecureStore): Tracker =
    if (Trackers.selected(store) == Trackers.SIMKL) SimklApi(store) else WeTrakrApi(store)

/** Settings: the tracker (WeTrakr or Simkl), its sign-in, scrobbling and its caches. */
internal fun MainActivity.trackerSettings() {
    section("Tracker")
    val store = SecureStore(this)
    // Built once per refresh, and every button below captures this instance. Choosing another
    // tracker needs refresh() to rebuild it.
    val tracker = selectedTracker(store)
    val connected = tracker.connected()
    val status = message(if (connected) "${tracker.name} · Connected. Home shows its rows; what you play is reported to it."
    else "${tracker.name} · Not connected. Connect it to see its rows on Home and mark what you watched.")
    // listOfNotNull drops the null buttons, so only the tracker and Connect buttons show while
    // disconnected.
    buttons(*listOfNotNull(
        button("Tracker: ${tracker.name}", "tracker:service") {
            // The row matching the stored selection is marked as chosen.
            pick("Tracker", listOf(Trackers.WETRAKR to "WeTrakr", Trackers.SIMKL to "Simkl").map { (id, name) ->
                PlayerSheetChoice(name, id == Trackers.selected(store)) { Trackers.select(store, id); refresh() }
            })
        },
        // One focus key for both: the focus stays on it when the account changes.
        if (connected) button("Disconnect", "tracker:account") { tracker.disconnect(); refresh() }
        else button("Connect", "tracker:account") { connectTracker(tracker) },
        if (connected) button("Scrobbling: ${if (tracker.scrobblingEnabled()) "On" else "Off"}", "tracker:scrobbling") {
            // Reads the setting again at click time rather than trusting the label drawn at
            // refresh.
            tracker.setScrobblingEnabled(!tracker.scrobblingEnabled())
            refresh()
        } else null,
        if (connected) button("Refresh caches", "tracker:refresh") {
            // refreshCaches may make requests, so it runs in the background; the status line
            // changes only after it finishes.
            background({ tracker.refreshCaches() }) { status.text = "${tracker.name}'s lists and progress are read again on Home." }
        } else null,
    ).toTypedArray())
}

// The sign-in dialog; its "Set Client ID" asks for the user's API app and opens it again.
private fun MainActivity.connectTracker(tracker: Tracker) {
    // Each network step of the dialog gets its own thread. After a client is saved, configure
    // opens a fresh dialog with the new values.
    DeviceAuthorizationDialog(this, tracker.name, { Thread(it).start() }, tracker::startDeviceAuth, tracker::pollDeviceAuth,
        onConnected = { refresh() }, onCancel = tracker::cancelDeviceAuth, configure = {
            when (tracker) {
                is WeTrakrApi -> ask("WeTrakr client ID", tracker.clientId) { id ->
                    ask("WeTrakr client secret") { secret -> tracker.setClient(id, secret); connectTracker(tracker) }
                }
                is SimklApi -> ask("Simkl client ID", tracker.clientId) { id -> tracker.setClient(id); connectTracker(tracker) }
            }
        }).show()
}

/** The account's watched state, read again only when the tracker's watched stamp moved (WatchedCache). */
internal fun Context.watchedState(tracker: Tracker): WatchedState {
    // The file lives in cacheDir, which the system may clear; the state is then fetched again.
    val cache = WatchedCache(File(cacheDir, "watched.json"))
    val revision = tracker.accountRevision()
    val stamp = tracker.watchedStamp()
    // A hit needs the same tracker name and account revision (the load key) and an equal stamp.
    // Getting the stamp may itself be a request.
    cache.load(tracker.name, revision)?.takeIf { it.stamp == stamp }?.let { return it.state }
    // Only a successful fetch is saved; an exception leaves the old entry.
    return tracker.watched().also { cache.save(WatchedCache.Entry(tracker.name, revision, stamp, it)) }
}
