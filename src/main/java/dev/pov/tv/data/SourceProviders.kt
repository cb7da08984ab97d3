/*
 * Persists the list of source add-on providers as a JSON array under one key, through injected get
 * and put functions or a SecureStore. Companion helpers trim and check provider names and HTTPS
 * endpoints. load and save both run the same validation, so an invalid list is rejected whether it
 * is being read or written. When no list is stored, load falls back to a single "legacy" provider
 * read from the "sources.endpoint" key. save writes the list and blanks that key in the same
 * putAll call.
 */
package dev.pov.tv.data

import java.net.URI
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SourceProviders(
    private val get: (String) -> String,
    private val put: (Map<String, String>) -> Unit,
) {
    constructor(store: SecureStore) : this({ store.get(it) }, { store.putAll(it) })

    companion object {
        // The cap is enforced both when a list is read back and when one is saved.
        const val MAX = 12
        const val KEY = "sources.providers.v1"

        // Each call gets a fresh random UUID, which keeps the ids distinct as validate requires.
        fun create(name: String, address: String) = SourceProvider(
            id = UUID.randomUUID().toString(),
            name = name(name),
            address = endpoint(address),
        )

        fun name(value: String): String {
            val clean = value.trim()
            // The trimmed name must have 1 to 50 characters, contain no control characters and
            // contain no "://", so a URL cannot be pasted in as a name.
            require(clean.isNotBlank() && clean.length <= 50 && clean.none(Char::isISOControl) && !clean.contains("://")) {
                "Enter a short provider name (up to 50 characters), rather than a URL."
            }
            return clean
        }

        fun endpoint(value: String): String {
            require(value.isNotBlank()) { "Add a source provider in Settings before searching for links." }
            // Removing the "/manifest.json" suffix lets a manifest URL and its base URL normalise
            // to the same string, which the duplicate check in validate relies on.
            val clean = value.trim().removeSuffix("/manifest.json")
            val uri = try { URI(clean) } catch (_: Exception) { throw IllegalArgumentException("Enter a valid HTTPS Stremio-compatible add-on address.") }
            require(
                clean.length <= 4096 &&
                    uri.scheme.equals("https", ignoreCase = true) &&
                    !uri.host.isNullOrBlank() &&
                    uri.userInfo == null &&
                    uri.query == null &&
                    uri.fragment == null,
            ) { "Use an HTTPS add-on base or manifest URL, without a query or fragment." }
            return clean
        }
    }

    fun load(): List<SourceProvider> {
        val stored = get(KEY)
        if (stored.isNotBlank()) {
            return try {
                val array = JSONArray(stored)
                // Any failure here, including more than MAX entries, a missing field or a failed
                // validation, becomes one IllegalStateException instead of an empty list.
                check(array.length() <= MAX)
                List(array.length()) { array.getJSONObject(it).let { item ->
                    SourceProvider(item.getString(""), item.getString("name"), item.getString("address"), item.getBoolean("enabled"))
                } }.also(::validate)
            } catch (_: Exception) { throw IllegalStateException("Saved source providers could not be read. Check source providers in Settings.") }
        }
        // This fallback is used only while no list is stored under KEY.
        val manual = get("sources.endpoint")
        return if (manual.isBlank()) emptyList() else listOf(SourceProvider("legacy", "Source 1", manual))
    }

    fun save(providers: List<SourceProvider>) {
        validate(providers)
        val encoded = JSONArray()
        providers.forEach { encoded.put(JSONObject()
            .put("", it.id)
            .put("name", it.name)
            .put("address", endpoint(it.address))
            .put("enabled", it.enabled)) }
        // Blanking the old endpoint key in the same write means load will never fall back to the
        // legacy provider once a list has been saved.
        put(mapOf(KEY to encoded.toString(), "sources.endpoint" to ""))
    }

    private fun validate(providers: List<SourceProvider>) {
        require(providers.size <= MAX) { "You can add up to $MAX source providers." }
        require(providers.map { it.id }.distinct().size == providers.size && providers.none { it.id.isBlank() }) {
            "Invalid source provider identifiers."
        }
        providers.forEach {
            name(it.name)
            endpoint(it.address)
        }
        // Duplicates are compared after normalisation, so the same add-on entered with and without
        // "/manifest.json" counts as already saved.
        require(providers.map { endpoint(it.address) }.distinct().size == providers.size) {
            "This source address is already saved."
        }
    }
}
