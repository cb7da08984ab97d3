/*
 * Forwards activity start, stop and destroy events to the playback session's foreground gate and
 * ignores the other lifecycle callbacks. A destroy calls the same stopped hook as a stop, so the
 * gate hears of an activity leaving through either path.
 */
package dev.pov.tv

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class ForegroundLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) = InAppPlaybackSession.foregroundGate.started(activity)
    override fun onActivityStopped(activity: Activity) = InAppPlaybackSession.foregroundGate.stopped(activity)
    override fun onActivityDestroyed(activity: Activity) = InAppPlaybackSession.foregroundGate.stopped(activity)
    override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
}
