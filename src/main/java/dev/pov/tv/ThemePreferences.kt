/*
 * Stores the selected theme's id in private shared preferences; selected() passes the saved id, or
 * null if none, to ThemeSpec.fromId.
 */
package dev.pov.tv

import android.content.Context

internal class ThemePreferences(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("pov_appearance", Context.MODE_PRIVATE)

    fun selected(): ThemeSpec = ThemeSpec.fromId(preferences.getString(KEY, null))

    fun select(theme: ThemeSpec) {
        preferences.edit().putString(KEY, theme.id).apply()
    }

    private companion object {
        const val KEY = "theme"
    }
}
