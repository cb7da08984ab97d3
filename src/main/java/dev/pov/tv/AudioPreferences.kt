package dev.pov.tv

import android.content.Context
import androidx.media3.common.TrackSelectionParameters

/**
 * The preferred audio language ("" = the device's) and a fallback language tried after it, for
 * audio tracks and for subtitles.
 */
class AudioPreferences(private val context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("pov_audio", Context.MODE_PRIVATE)

    var language: String
        get() = preferences.getString("language", "").orEmpty()
        set(value) = preferences.edit().putString("language", value).apply()

    var fallback: String
        get() = preferences.getString("fallback", "").orEmpty()
        set(value) = preferences.edit().putString("fallback", value).apply()

    /** The code followed by the fallback language, blanks and repeats left out. */
    fun withFallback(code: String): Array<String> =
        listOf(code, fallback).filter(String::isNotBlank).distinct().toTypedArray()

    /** Prefers the chosen audio language, then the fallback; "" restores the device default. */
    fun trackParameters(current: TrackSelectionParameters): TrackSelectionParameters {
        val code = language
        val languages = if (code.isEmpty()) {
            TrackSelectionParameters.Builder(context).build().preferredAudioLanguages.toTypedArray()
        } else withFallback(code)
        return current.buildUpon().setPreferredAudioLanguages(*languages).build()
    }
}
