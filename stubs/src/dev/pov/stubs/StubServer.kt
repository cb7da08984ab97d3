// Stand-in server: one local HTTPS server that plays every web service the app calls (Cinemeta,
// the image host, the media host, and the services later issues add), so the app and its tests
// run with no network. The hosts resolve to 127.0.0.1 through target/stubs/hosts and trust the
// certificate stubs/certs.sh makes; each request goes to the service registered for its Host.
package dev.pov.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A request as a stand-in service sees it. [path] is still percent-encoded; [query] is decoded. */
class StubRequest(
    val method: String,
    val host: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Headers,
    val body: ByteArray,
    val rawQuery: String = "",
) {
    fun header(name: String): String? = headers.getFirst(name)

    /** The key of an `Authorization: Bearer <key>` header, or "". */
    fun bearer(): String = header("Authorization").orEmpty().removePrefix("Bearer ").trim()

    /** Every value of a query parameter, in order ("items[]=a&items[]=b"). */
    fun queryAll(name: String): List<String> = pairs(rawQuery).filter { it.first == name }.map { it.second }

    /** The fields of a form-encoded body, in order. */
    fun form(): List<Pair<String, String>> = pairs(String(body))

    fun field(name: String): String = form().firstOrNull { it.first == name }?.second.orEmpty()

    /** The body as a JSON object ({} when empty). */
    fun json(): JsonObject = if (body.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(String(body)).jsonObject

    private fun pairs(text: String) = text.split('&').filter { it.isNotEmpty() }
        .map { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
}

class StubResponse(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val type: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
)

/** One stand-in web service. Returns null for a path it does not serve (the server answers 404). */
fun interface StubService {
    fun handle(request: StubRequest): StubResponse?
}

fun jsonResponse(body: JsonElement, status: Int = 200) = StubResponse(status, body.toString().toByteArray())

fun errorResponse(status: Int, message: String) = jsonResponse(buildJsonObject { put("error", message) }, status)

fun decode(value: String): String = URLDecoder.decode(value, Charsets.UTF_8)

object StubServer {
    /** Host name -> the stand-in that answers for it. A new service is one file plus one line here. */
    val services: Map<String, StubService> = mapOf(
        "v3-cinemeta.strem.io" to Cinemeta,
        "images.pov.test" to Images,
        "media.pov.test" to Media,
        "api.trakt.tv" to WeTrakr,
        "trakt.tv" to WeTrakr,
        "api.simkl.com" to Simkl,
        "simkl.com" to Simkl,
        "api.obrelio.tv" to ObrelioApi,
        "opensubtitles-v3.strem.io" to OpenSubtitles,
        "sub.wyzie.io" to Wyzie,
        "sources.pov.test" to SourceAddon,
        "api.torbox.app" to TorBox,
        "torbox.app" to TorBox,
        "offcloud.com" to Offcloud,
        "api.real-debrid.com" to RealDebrid,
        "api.alldebrid.com" to AllDebrid,
        "www.premiumize.me" to Premiumize,
        "debrid-link.com" to DebridLink,
        "kitsu.app" to Kitsu,
        "anime-kitsu.strem.fun" to Kitsu.mapping,
        "api.themoviedb.org" to Tmdb,
        "image.tmdb.org" to Tmdb.images,
        "catalogs.pov.test" to CatalogAddon,
    )

    private const val RUNNING = "dev.pov.stubs.running"
    private const val PASSWORD = "changeit"

    /** The project root (holds stubs/ and target/): system property stubs.root, else the working directory. */
    val root: File get() = File(System.getProperty("stubs.root") ?: System.getProperty("user.dir"))

    fun file(relative: String): File = File(root, relative)

    /**
     * Starts the server once per JVM. The lock and the "running" flag are JVM-wide system
     * properties, so a second class loader (a Robolectric sandbox) finds the server already up.
     */
    fun start(): Unit = synchronized(System.getProperties()) {
        if (System.getProperty(RUNNING) != null) return
        val port = System.getProperty("stubs.port")?.toInt() ?: 443
        try {
            val keys = KeyStore.getInstance("PKCS12").apply {
                file("target/stubs/server.p12").inputStream().use { load(it, PASSWORD.toCharArray()) }
            }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
            val tls = SSLContext.getInstance("TLS").apply { init(managers, null, null) }
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(System.getProperty("stubs.address") ?: "127.0.0.1"), port), 64)
            server.httpsConfigurator = HttpsConfigurator(tls)
            server.executor = Executors.newFixedThreadPool(6) { r -> Thread(r, "stubs").apply { isDaemon = true } }
            server.createContext("/") { exchange -> respond(exchange) }
            // The dispatcher thread takes its daemon flag from the thread that starts it.
            Thread { server.start() }.apply { isDaemon = true; start(); join() }
            System.setProperty(RUNNING, port.toString())
        } catch (e: Exception) {
            System.err.println("stubs: could not start the stand-in server on 127.0.0.1:$port: $e")
            throw e
        }
    }

    private fun respond(exchange: HttpExchange) {
        try {
            val uri = exchange.requestURI
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            val request = StubRequest(
                exchange.requestMethod.uppercase(), host, uri.rawPath.orEmpty(), query,
                exchange.requestHeaders, exchange.requestBody.readBytes(), uri.rawQuery.orEmpty(),
            )
            val response = try {
                services[host]?.handle(request) ?: errorResponse(404, "not found")
            } catch (e: Exception) {
                System.err.println("stubs: ${request.method} https://$host${uri.rawPath} failed")
                e.printStackTrace()
                errorResponse(500, "stand-in failure: $e")
            }
            val out = exchange.responseHeaders
            response.headers.forEach { (name, value) -> out.set(name, value) }
            out.set("Content-Type", response.type)
            if (request.method == "HEAD") {
                // Same headers as GET, no body.
                out.set("Content-Length", response.body.size.toString())
                exchange.sendResponseHeaders(response.status, -1)
            } else {
                exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
                exchange.responseBody.use { it.write(response.body) }
            }
        } catch (e: Exception) {
            System.err.println("stubs: answering ${exchange.requestURI} failed: $e")
        } finally {
            exchange.close()
        }
    }
}

/** Runs the stand-in server alone until the process is killed. */
fun main() {
    StubServer.start()
    Thread.currentThread().join()
}
