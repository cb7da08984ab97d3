/*
 * Exposes a receiver's publicJson lookup as a plain URL-to-JSON function.
 */
package dev.pov.tv.data

import org.json.JSONObject

// Bound reference to Net.publicJson.
internal class PublicJsonRef(private val receiver: Any) : (String) -> JSONObject {
    /**
     * The cast runs on every call and throws ClassCastException if the receiver is not a Net.
     */
    override fun invoke(url: String): JSONObject = (receiver as Net).publicJson(url)
}
