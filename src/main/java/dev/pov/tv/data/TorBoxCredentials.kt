/*
 * Provides key-value credential access, where remove writes an empty string rather than deleting
 * the key.
 */
package dev.pov.tv.data

interface TorBoxCredentials {
    fun get(key: String): String
    fun put(key: String, value: String)
    fun remove(key: String) = put(key, "")
}
