/*
 * Persists one on/off flag, defaulting to on, in a private shared-preferences file, with
 * write-back through apply().
 */
package dev.pov.tv

import android.content.Context

internal class ObrelioPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("pov_seek_previews", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean("obrelio", true)
        set(value) { prefs.edit().putBoolean("obrelio", value).apply() }

    companion object {
        const val KEY = "seek_previews.obrelio_key"
        const val TAG = "Obrelio"
    }
}
