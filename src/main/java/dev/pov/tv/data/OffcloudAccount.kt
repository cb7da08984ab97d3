package dev.pov.tv.data

import org.json.JSONObject

/** The Offcloud key and the transfers started with it, saved together. */
interface OffcloudAccount {
    fun key(): String
    fun transfers(): JSONObject
    /**
     * Key and transfers go in one call, so transfers are always saved beside the key they were
     * started with.
     */
    fun save(key: String, transfers: JSONObject)
}
