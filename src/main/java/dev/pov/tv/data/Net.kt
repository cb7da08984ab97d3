/*
 * Sends HTTPS requests through HttpURLConnection and returns the response text or a parsed
 * JSONObject. The public entry points build a body and content type, then all of them go through
 * the private request method. That method requires HTTPS, sets timeouts, caps the response size
 * and turns non-2xx statuses and transport failures into ApiException. A transport failure is
 * reported with code 0. In public-metadata mode, used by publicJson, only the listed hosts are
 * reached, no headers or body are sent, and redirects are followed by hand, with
 * publicMetadataRedirect re-checking each hop through publicMetadataTarget.
 */
package dev.pov.tv.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.net.ssl.SSLException
import org.json.JSONObject

internal object Net {
    /**
     * Compared against the lowercased host exactly, so a subdomain of a listed host is not
     * accepted.
     */
    private val PUBLIC_METADATA_HOSTS = setOf(
        "v3-cinemeta.strem.io",
        "cinemeta-catalogs.strem.io",
        "cinemeta-live.strem.io",
        "queued-up.app",
    )

    /**
     * URLEncoder writes a space as "+" and a literal plus as "%2B", so the replace only changes
     * spaces; for example "a b+c" becomes "a%20b%2Bc".
     */
    fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    fun json(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
    ): JSONObject = parseObject(raw(url, method, headers, body))

    /**
     * Checked up front so a bad address fails with the catalog-specific message; request checks it
     * again.
     */
    fun publicJson(url: String): JSONObject {
        publicMetadataTarget(url)
        return parseObject(request(url, "GET", emptyMap(), null, "application/json", publicMetadata = true))
    }

    fun raw(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
    ): String {
        // A null body means request opens no output stream and sends no Content-Type.
        val data = body?.toString()?.toByteArray(Charsets.UTF_8)
        return request(url, method, headers, data, "application/json; charset=utf-8")
    }

    fun form(
        url: String,
        method: String,
        headers: Map<String, String>,
        fields: List<Pair<String, String>>,
    ): String {
        // Fields are joined in list order, and duplicate names are kept.
        val data = fields.joinToString("&") { (name, value) ->
            "${encode(name)}=${encode(value)}"
        }.toByteArray(Charsets.UTF_8)
        return request(url, method, headers, data, "application/x-www-form-urlencoded")
    }

    internal fun multipart(
        url: String,
        fields: Map<String, String>,
        headers: Map<String, String>,
    ): JSONObject {
        // Values are written unescaped, so a random boundary keeps field content from being likely
        // to match a delimiter line.
        val boundary = "pov-${UUID.randomUUID()}"
        val body = buildString {
            fields.forEach { (name, value) ->
                require(name.matches(Regex("[a-z_]+")))
                append("--$boundary\r\n")
                append("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                append(value).append("\r\n")
            }
            append("--$boundary--\r\n")
        }.toByteArray(Charsets.UTF_8)
        return parseObject(request(url, "POST", headers, body, "multipart/form-data; boundary=$boundary"))
    }

    /**
     * A blank body, such as an empty success response, becomes an empty object; text that is not a
     * JSON object becomes ApiException with code 0.
     */
    private fun parseObject(text: String): JSONObject = try {
        if (text.isBlank()) JSONObject() else JSONObject(text)
    } catch (_: Exception) {
        throw ApiException(0, "The service returned an unreadable response.")
    }

    private fun request(
        address: String,
        method: String,
        headers: Map<String, String>,
        body: ByteArray?,
        contentType: String,
        publicMetadata: Boolean = false,
        redirectsLeft: Int = 5,
    ): String {
        val target = try {
            URL(address)
        } catch (_: Exception) {
            throw ApiException(0, "The service address is invalid.")
        }
        if (target.protocol != "https" || target.host.isNullOrBlank() || target.userInfo != null) {
            throw ApiException(0, "A secure HTTPS service address is required.")
        }
        if (publicMetadata) {
            // Public catalog requests go only to allowed hosts and never carry headers or a body.
            publicMetadataTarget(address)
            check(
                method == "GET" &&
                    headers.isEmpty() &&
                    body == null,
            ) { "Public metadata requests cannot carry credentials." }
        }
        val connection = try {
            target.openConnection() as HttpURLConnection
        } catch (_: SocketTimeoutException) {
            throw ApiException(0, "The service request timed out. Please try again.")
        } catch (_: SSLException) {
            throw ApiException(0, "A secure connection to the service could not be established.")
        } catch (_: IOException) {
            throw ApiException(0, "The service could not be reached. Check your connection.")
        }
        try {
            // Values are in milliseconds: 15 seconds to connect and 25 seconds between reads.
            connection.connectTimeout = 15_000
            connection.readTimeout = 25_000
            // Redirects are never followed automatically; outside public mode a 3xx reaches the
            // error mapping below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.requestMethod = method.uppercase()
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "POV-Standalone-AndroidTV/0.1")
            // Caller headers are set after the defaults, so they can replace Accept or User-Agent.
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                // Fixed-length streaming sends Content-Length from the byte count rather than
                // buffering the body.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            // Redirects are followed by hand so every hop is checked against the allowed hosts.
            if (publicMetadata && code in setOf(301, 302, 303, 307, 308)) {
                // redirectsLeft starts at 5 and drops by one per hop, so five redirects are
                // followed and the next one throws.
                val next = publicMetadataRedirect(target, connection.getHeaderField("Location"), redirectsLeft)
                connection.disconnect()
                return request(
                    next.toExternalForm(),
                    "GET",
                    emptyMap(),
                    null,
                    "application/json",
                    publicMetadata = true,
                    redirectsLeft = redirectsLeft - 1,
                )
            }
            // errorStream can be null when there is no body; orEmpty then turns the result into
            // "".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                var total = 0
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    total += read
                    // The total is checked before each chunk is kept, so at most 16 MiB
                    // (16,777,216 bytes) is held.
                    if (total > 16 * 1024 * 1024) {
                        throw ApiException(0, "The service response is too large.")
                    }
                    output.write(chunk, 0, read)
                }
                // Decoding only after the full read keeps multibyte UTF-8 characters that span two
                // chunks intact.
                output.toString("UTF-8")
            }.orEmpty()
            if (code !in 200..299) {
                val errorCode = try {
                    // The error token is kept only if it is 1 to 80 letters, digits or
                    // underscores; any other token, or a non-JSON body, gives "".
                    JSONObject(text).optString("error").takeIf { it.matches(Regex("[A-Za-z0-9_]{1,80}")) }.orEmpty()
                } catch (_: Exception) {
                    ""
                }
                val retrySeconds = retrySeconds(connection.getHeaderField("Retry-After"))
                // The message depends only on the status; the response text is never shown to the
                // user.
                val messageText = when (code) {
                    400, 422 -> "The service could not accept this request."
                    401, 403 -> "Account authorization is required or has expired."
                    404 -> "The requested item is unavailable."
                    409 -> "The service has already received this update."
                    410 -> "The authorization code has expired."
                    418 -> "Authorization was declined."
                    429 -> "The service is busy. Please wait before trying again."
                    in 500..599 -> "The service is temporarily unavailable."
                    in 300..399 -> "The service redirected this request unexpectedly."
                    else -> "The service request failed (HTTP $code)."
                }
                throw ApiException(code, messageText, errorCode, retrySeconds)
            }
            return text
        } catch (error: ApiException) {
            throw error
        } catch (_: SocketTimeoutException) {
            throw ApiException(0, "The service request timed out. Please try again.")
        } catch (_: SSLException) {
            throw ApiException(0, "A secure connection to the service could not be established.")
        } catch (_: IOException) {
            throw ApiException(0, "The service could not be reached. Check your connection.")
        } finally {
            connection.disconnect()
        }
    }

    internal fun publicMetadataTarget(address: String): URL {
        val target = try {
            URL(address)
        } catch (_: Exception) {
            throw ApiException(0, "The public catalog address is invalid.")
        }
        val host = target.host.lowercase()
        val https = target.protocol == "https"
        val hostAllowed = host in PUBLIC_METADATA_HOSTS
        val portAllowed = target.port == -1 || target.port == 443
        if (!https || !hostAllowed || target.userInfo != null || target.query != null ||
            target.ref != null || !portAllowed
        ) throw ApiException(0, "The public catalog returned an unsupported address.")
        return target
    }

    @Throws(ApiException::class)
    internal fun publicMetadataRedirect(
        current: URL,
        location: String?,
        redirectsLeft: Int,
    ): URL {
        if (redirectsLeft <= 0)
            throw ApiException(0, "The public catalog redirected too many times.")
        if (location.isNullOrBlank())
            throw ApiException(0, "The public catalog returned an incomplete redirect.")
        // The current hop is validated again, so a redirect is only resolved from an allowed
        // origin.
        publicMetadataTarget(current.toExternalForm())
        val next = try {
            // A relative Location such as "/catalog/x" resolves against the current host; the
            // result is then validated in full.
            URL(current, location)
        } catch (_: Exception) {
            throw ApiException(0, "The public catalog returned an invalid redirect.")
        }
        return publicMetadataTarget(next.toExternalForm())
    }

    /**
     * Retry-After may be delta seconds or an RFC 1123 date. Either form is clamped to 0 through
     * 86,400 seconds: "120" gives 120, "-5" gives 0, and a date 30 seconds ahead gives 30.
     */
    private fun retrySeconds(header: String?): Int {
        if (header.isNullOrBlank()) return 0
        header.toLongOrNull()?.let {
            return it.coerceIn(0L, 24L * 60L * 60L).toInt()
        }
        return try {
            val target = ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toEpochSecond()
            val now = System.currentTimeMillis() / 1000L
            (target - now).coerceIn(0L, 24L * 60L * 60L).toInt()
        } catch (_: Exception) {
            // A past date or an unparseable header also gives 0.
            0
        }
    }
}
