/*
 * Stores the chosen Dolby Vision mode as its enum name under one key in private shared
 * preferences.
 */
package dev.pov.tv

import android.content.Context

class VideoCompatibilityPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("pov_video", Context.MODE_PRIVATE)

    var mode: DolbyVisionMode
        get() = DolbyVisionMode.entries.firstOrNull {
            it.name == prefs.getString("dolby_mode", "")
        } ?: DolbyVisionMode.AUTO
        set(value) {
            prefs.edit().putString("dolby_mode", value.name).apply()
        }
}
