package dev.pov.tv.data

/**
 * The credential slots the WeTrakr client persists into, kept behind an
 * interface so the client stays out of any concrete store.
 */
interface WeTrakrCredentials {
    /**
     * Returns a String, never null, so an unset slot needs some non-null value.
     */
    fun get(key: String): String
    /**
     * Several slots can be written in one call.
     */
    fun put(values: Map<String, String>)
}
