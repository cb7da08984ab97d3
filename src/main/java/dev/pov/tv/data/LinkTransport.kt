/*
 * Groups the HTTP calls by request body: none for get and delete, form fields, or a JSON object.
 * Each call returns the response text as a String.
 */
package dev.pov.tv.data

import org.json.JSONObject

/** The HTTP calls LinkDebrids makes; NET sends them through Net. */
interface LinkTransport {
    fun get(url: String, headers: Map<String, String>): String
    fun form(method: String, url: String, headers: Map<String, String>, fields: List<Pair<String, String>>): String
    fun json(method: String, url: String, headers: Map<String, String>, body: JSONObject): String
    fun delete(url: String, headers: Map<String, String>): String

    companion object {
        /**
         * The default transport reorders the arguments to Net's url-first form and fixes the verb
         * for get and delete.
         */
        val NET: LinkTransport = object : LinkTransport {
            override fun get(url: String, headers: Map<String, String>) = Net.raw(url, "GET", headers)
            // The caller's method is passed through, so one form call can serve any verb that
            // takes fields.
            override fun form(method: String, url: String, headers: Map<String, String>, fields: List<Pair<String, String>>) =
                Net.form(url, method, headers, fields)
            override fun json(method: String, url: String, headers: Map<String, String>, body: JSONObject) =
                Net.raw(url, method, headers, body)
            override fun delete(url: String, headers: Map<String, String>) = Net.raw(url, "DELETE", headers)
        }
    }
}
