package dev.pov.tv

import android.app.Activity
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Counts the app's started activities. When the last one stops, the pause is posted (the caller
 * delays it); a start before it runs cancels it, and a start after it ran resumes playback. A
 * destroy reported after a stop counts once.
 */
internal class PlaybackForegroundGate(
    private val postDelayed: (Runnable) -> Unit,
    private val cancel: (Runnable) -> Unit,
    private val pause: () -> Unit,
    private val resume: () -> Unit,
) {
    private val started = Collections.newSetFromMap(IdentityHashMap<Activity, Boolean>())
    private var pausePending = false
    private var paused = false
    private val pauseTask = Runnable {
        pausePending = false
        paused = true
        pause()
    }

    fun started(activity: Activity) {
        if (!started.add(activity)) return
        if (pausePending) {
            pausePending = false
            cancel(pauseTask)
        } else if (paused) {
            paused = false
            resume()
        }
    }

    fun stopped(activity: Activity) {
        if (!started.remove(activity) || started.isNotEmpty()) return
        pausePending = true
        postDelayed(pauseTask)
    }
}
