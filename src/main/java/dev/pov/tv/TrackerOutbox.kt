package dev.pov.tv

import android.content.Context
import dev.pov.tv.data.SecureStore
import dev.pov.tv.data.Tracker
import dev.pov.tv.data.Trackers

/** The start's replay of the selected tracker's outbox (progress a session could not report), off the main thread. */
internal fun replayTrackerOutbox(context: Context) {
    val app = context.applicationContext
    // Store reads and tracker requests run on a new thread that nothing waits for or joins.
    Thread {
        val store = SecureStore(app)
        val id = Trackers.selected(store)
        // Any failure here, including building the tracker, is swallowed, and the entries stay
        // queued.
        runCatching { replayOutbox(selectedTracker(store), PlaybackStore(app, Trackers.outboxKey(id))) }
    }.start()
}

/**
 * Sends each pending entry again with restoreProgress. An entry queued for another account is
 * dropped unsent; one the tracker accepted or refused (the scrobble setting changed since) is done;
 * one that failed stays for the next start.
 */
internal fun replayOutbox(tracker: Tracker, outbox: PlaybackStore) {
    // Read once, so every entry in this replay is compared with the same account.
    val account = tracker.accountRevision()
    for (entry in outbox.pending()) {
        try {
            // An entry from another account skips the request but still falls through to
            // acknowledge.
            if (entry.accountRevision == account) {
                tracker.restoreProgress(entry.identity, entry.percent, entry.action, entry.timestamp, account, entry.scrobbleRevision)
            }
            // A false result from restoreProgress is acknowledged too; only an exception keeps the
            // entry.
            outbox.acknowledge(entry.identity, entry.revision)
        } catch (_: Exception) {
            // Left queued.
        }
    }
}
