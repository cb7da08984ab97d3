/*
 * Wraps one private SharedPreferences file. Writes use apply(), so reads see them at once while
 * the disk write happens later.
 */
package dev.pov.tv.data

import android.content.Context

/** The app-private store for keys, tokens and account state; an unset key reads as "". */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("pov_secure", Context.MODE_PRIVATE)

    operator fun get(key: String): String = prefs.getString(key, null) ?: ""

    /**
     * Only an unset key gives default; a stored "" comes back as "".
     */
    operator fun get(key: String, default: String): String = prefs.getString(key, null) ?: default

    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun putAll(values: Map<String, String>) {
        // One editor and one apply, so all the values are written together.
        prefs.edit().apply { values.forEach { (key, value) -> putString(key, value) } }.apply()
    }

    fun has(key: String): Boolean = get(key).isNotBlank()

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
