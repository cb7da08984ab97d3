/*
 * Saves local progress every 15 seconds, reposting itself until the player is gone or releasing.
 */
package dev.pov.tv

class CheckpointRunnable : Runnable {
    override fun run() {
        if (InAppPlaybackSession.player == null || InAppPlaybackSession.releasing) return
        InAppPlaybackSession.saveLocal()
        InAppPlaybackSession.handler.postDelayed(this, 15_000)
    }
}
