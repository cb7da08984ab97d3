package dev.pov.tv

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/** The launcher: sets up the playback session's app-wide state and shows the app. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        InAppPlaybackSession.initialize(this)
        setContentView(TextView(this).apply { text = applicationInfo.loadLabel(packageManager) })
    }
}
