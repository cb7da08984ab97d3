package tv.obrelio.previews.android

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import tv.obrelio.previews.core.ObrelioContent
import tv.obrelio.previews.core.internal.CueLookupResult
import tv.obrelio.previews.core.internal.KeyValidation
import tv.obrelio.previews.core.internal.SpriteLookup
import tv.obrelio.previews.core.internal.Vtt

/**
 * Entry point: checks the API key, looks the content up and loads its thumbnail cues. Content the
 * service doesn't know gives an empty track; a rejected key throws IllegalStateException.
 */
class Obrelio private constructor(private val apiKey: String, private val baseUrl: String) {

    suspend fun loadTrack(content: ObrelioContent, durationMs: Long): ObrelioTrack =
        withContext(Dispatchers.IO) {
            // The key is checked again on every load before any lookup.
            val (keyCode, keyBody) = httpGet("$baseUrl/v1/key", apiKey)
            // A 401 or 403 passes here so the check below can throw IllegalStateException; any
            // other non-2xx status is an IOException.
            if (keyBody == null && keyCode != HttpURLConnection.HTTP_UNAUTHORIZED && keyCode != HttpURLConnection.HTTP_FORBIDDEN) {
                throw IOException("Obrelio key check failed: HTTP $keyCode")
            }
            check(keyBody != null && json.decodeFromString<KeyValidation>(keyBody.decodeToString()).valid) {
                "Obrelio API key is not valid"
            }

            // Only the IMDb id needs encoding; season and episode are integers and are left out
            // when null.
            val query = buildString {
                append("imdb_id=").append(URLEncoder.encode(content.imdbId, "UTF-8"))
                content.season?.let { append("&season=").append(it) }
                content.episode?.let { append("&episode=").append(it) }
            }
            val (lookupCode, lookupBody) = httpGet("$baseUrl/v1/lookup?$query", apiKey)
            // Content the service doesn't know gives an empty track with scale 1.0 instead of an
            // error.
            if (lookupCode == HttpURLConnection.HTTP_NOT_FOUND) {
                return@withContext ObrelioTrack(CueLookupResult(emptyList(), 0L, 1.0), durationMs)
            }
            lookupBody ?: throw IOException("Obrelio lookup failed: HTTP $lookupCode")
            val lookup = json.decodeFromString<SpriteLookup>(lookupBody.decodeToString())

            // No key is passed, so the API key never reaches the VTT host.
            val (vttCode, vttBody) = httpGet(lookup.vttUrl)
            vttBody ?: throw IOException("Obrelio VTT download failed: HTTP $vttCode")
            val cues = Vtt.parse(vttBody.decodeToString())
            ObrelioTrack(CueLookupResult(cues, lookup.sourceDurationMs, lookup.scale), durationMs)
        }

    companion object {
        private const val BASE_URL = "https://api.obrelio.tv"
        private val json = Json { ignoreUnknownKeys = true }

        fun create(apiKey: String): Obrelio = Obrelio(apiKey, BASE_URL)
    }
}

/**
 * One blocking HTTPS GET with 15 s timeouts; gives the status code and, for a 2xx status only,
 * the body. The key is sent only when given, so it never reaches the VTT or sheet hosts.
 */
internal fun httpGet(url: String, apiKey: String? = null): Pair<Int, ByteArray?> {
    val uri = URI(url)
    // This also rejects a non-HTTPS vttUrl or sheet URL taken from a lookup reply, before any
    // connection.
    if (!uri.scheme.equals("https", ignoreCase = true)) throw IOException("Obrelio fetches over HTTPS only: $url")
    val conn = uri.toURL().openConnection() as HttpURLConnection
    try {
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        if (apiKey != null) conn.setRequestProperty("Authorization", "Bearer $apiKey")
        val code = conn.responseCode
        // An error body is never read; callers get only its code.
        val body = if (code in 200..299) conn.inputStream.use { it.readBytes() } else null
        return code to body
    } finally {
        conn.disconnect()
    }
}
