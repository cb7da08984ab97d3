/*
 * Finds playable video sources for a movie or episode by querying every enabled stream provider in
 * parallel, merging duplicate results and marking which debrid services report each torrent hash
 * as cached. Provider requests and cache checks run on short-lived fixed thread pools, and each
 * pool is shut down in a finally block. A provider or cache check that fails is recorded as
 * unavailable or failed rather than aborting the search. prepare, prepareFirstCached and resolve
 * then turn one chosen SourceItem into a PreparedSource or a URL: direct links pass straight
 * through, cached hashes are tried on each caching service, and only then is a new cloud transfer
 * started. Thread interruption is checked between steps and rethrown, so cancelling the calling
 * thread stops the work.
 */
package dev.pov.tv.data

import java.net.URI
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Every collaborator is injected as a function or interface, so the clock, sleep, HTTP fetch and
 * debrid services can be replaced; when serviceOrder, configuredProviders or links are null,
 * search and activeServices fall back to a single legacy provider and a single service.
 */
class SourceResolver internal constructor(
    private val sourceEndpoint: () -> String,
    private val torbox: SourceTorBox,
    private val publicJson: (String) -> JSONObject = { Net.json(it) },
    private val monotonicNanos: () -> Long = { System.nanoTime() },
    private val pause: (Long) -> Unit = { Thread.sleep(it) },
    private val offcloud: () -> OffcloudApi? = { null },
    private val serviceOrder: (() -> List<String>)? = null,
    private val configuredProviders: (() -> List<SourceProvider>)? = null,
    private val links: LinkDebrids? = null,
) {
    // Each lambda reads the store again on every call, so later searches see changed settings
    // without a new resolver.
    constructor(store: SecureStore, torbox: TorBoxApi) : this(
        sourceEndpoint = { store["sources.endpoint"] },
        torbox = object : SourceTorBox {
            override fun cached(hashes: List<String>) = torbox.cached(hashes)
            override fun addMagnet(hash: String) = torbox.addMagnet(hash)
            override fun folder(kind: String, id: Long) = torbox.folder(kind, id)
            override fun streamUrl(kind: String, folderId: Long, fileId: Long) =
                torbox.streamUrl(kind, folderId, fileId)

            override fun prepareCached(source: SourceItem, identity: PlaybackIdentity) =
                torbox.prepareCached(source, identity)
        },
        offcloud = { OffcloudApi(store) },
        serviceOrder = { DebridServices.connected(store) },
        configuredProviders = { SourceProviders(store).load() },
        links = LinkDebrids(store),
    )

    // items are ordered with cached entries first; unavailableProviders holds the names of
    // providers whose request or parse failed.
    data class SearchResult(
        val items: List<SourceItem>,
        val unavailableProviders: List<String>,
    )

    // failed = true means the check threw; hashes may still hold matches from chunks that finished
    // before the failure.
    private data class CacheResult(val service: String, val hashes: Set<String>, val failed: Boolean)

    // Same search, but provider failures are dropped and only the items are returned.
    fun sources(identity: PlaybackIdentity): List<SourceItem> = search(identity).items

    // Fetches streams from each provider, deduplicates them, then annotates each item with cache
    // status from every active service.
    internal fun search(identity: PlaybackIdentity): SearchResult {
        validateIdentity(identity)
        // Without configured providers, a single provider built from the stored endpoint is used;
        // the enabled filter applies to it as well.
        val providers = (configuredProviders?.invoke() ?: listOf(
            SourceProvider("legacy", "Source 1", sourceEndpoint())
        )).filter { it.enabled }
        require(providers.isNotEmpty()) { "Add or enable a source provider in Settings before searching for links." }
        require(providers.size <= SourceProviders.MAX) { "Too many source providers. Check Settings." }
        // endpoints shares its index with providers, which lets each task and each result be
        // matched to its provider by position.
        val endpoints = providers.map { SourceProviders.endpoint(it.address) }
        // A series episode is addressed as imdbId:season:episode, e.g. tt0903747 season 1 episode
        // 2 becomes "tt0903747:1:2"; a movie uses the IMDb id alone.
        val videoId = if (identity.type == "series") {
            "${identity.imdbId}:${identity.season}:${identity.episode}"
        } else identity.imdbId
        // Thread count is capped at 4, so with 6 providers two requests wait in the queue.
        val providerExecutor = Executors.newFixedThreadPool(providers.size.coerceAtMost(4))
        val unavailableProviders = ArrayList<String>()
        val streams = ArrayList<SourceItem>()
        var reachedProviders = 0
        try {
            // Each task returns null on any ordinary failure but lets interruption and
            // cancellation escape, so they still surface through get().
            val requests = providers.mapIndexed { index, provider ->
                providerExecutor.submit<List<SourceItem>?> {
                    try {
                        parseStreams(
                            publicJson("${endpoints[index]}/stream/${identity.type}/$videoId.json"),
                            provider.name, identity,
                        )
                    } catch (error: InterruptedException) {
                        throw error
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // Returning null instead of rethrowing keeps one broken provider from
                        // failing the search; its name is collected in unavailableProviders.
                        null // failed or malformed provider: isolate it without leaking a raw exception
                    }
                }
            }
            // Results are read in submission order, which keeps streams grouped in provider order;
            // ExecutionException is unwrapped so the task's own exception type reaches the caller.
            requests.forEachIndexed { index, request ->
                val parsed = try {
                    request.get()
                } catch (error: ExecutionException) {
                    throw error.cause as? Exception ?: error
                }
                // A provider that answered with zero streams still counts as reached; only a null
                // result marks it unavailable.
                if (parsed == null) unavailableProviders.add(providers[index].name) else {
                    reachedProviders++
                    streams += parsed
                }
            }
        } finally {
            // shutdownNow interrupts tasks still running when get() throws, so none outlive the
            // search.
            providerExecutor.shutdownNow()
        }
        // The search fails only when no provider answered at all; a reachable provider with no
        // results is not an error.
        if (reachedProviders <= 0) {
            throw IllegalStateException("The enabled source providers could not be reached. Try again or check source providers in Settings.")
        }
        val deduplicated = deduplicate(streams)
        val services = activeServices()
        // Only distinct non-blank hashes are sent, so an item that has just a direct URL costs no
        // cache lookup.
        val cacheResults = checkCaches(services, deduplicated.map { it.infoHash }
            .filter { it.isNotBlank() }.distinct())
        val marked = deduplicated.map { item ->
            val serviceIds = cacheResults.filter { item.infoHash in it.hashes }.map { it.service }
            // Every service whose check failed adds "<name> cache unavailable" to the detail of
            // hash-based items, because their cached flag may be incomplete.
            val cacheWarnings = if (item.infoHash.isNotBlank()) cacheResults.filter { it.failed }
                .map { DebridServices.name(it.service) + " cache unavailable" } else emptyList()
            val cached = serviceIds.isNotEmpty()
            val combinedDetail = (listOf(item.detail) + cacheWarnings)
                .filter(String::isNotBlank).joinToString(" · ")
            // services lists every service that reported the hash, in activeServices order.
            item.copy(cached = cached, detail = combinedDetail, services = serviceIds)
        }.sortedByDescending { it.cached }
        return SearchResult(marked, unavailableProviders)
    }

    private fun parseStreams(
        payload: JSONObject,
        provider: String,
        identity: PlaybackIdentity,
    ): List<SourceItem> {
        // A payload without a streams array yields an empty list, which still counts the provider
        // as reached; at most 300 entries are read.
        val streams = payload.optJSONArray("streams") ?: return emptyList()
        return (0 until streams.length().coerceAtMost(300)).mapNotNull { index ->
            val stream = streams.optJSONObject(index) ?: return@mapNotNull null
            // Only a 40-character hex hash is kept, lowercased; anything else becomes blank.
            val hash = stream.optString("infoHash").lowercase().takeIf { HASH.matches(it) }.orEmpty()
            val directUrl = stream.optString("url").takeIf(::isWebLink).orEmpty()
            // Headers are only read for entries that carry a usable direct URL.
            val requestHeaders = if (directUrl.isBlank()) emptyMap() else requestHeaders(stream)
            // Entries with neither a valid hash nor a web link cannot be played and are dropped.
            if (hash.isBlank() && directUrl.isBlank()) return@mapNotNull null
            val description = stream.optString("description").ifBlank { stream.optString("title") }
            // Filename falls back from behaviorHints.filename to the first description (or title)
            // line, then to name, then to "Video source", capped at 500 characters.
            val filename = stream.optJSONObject("behaviorHints")?.optString("filename").orEmpty()
                .ifBlank { description.lineSequence().firstOrNull().orEmpty() }
                .ifBlank { stream.optString("name").ifBlank { "Video source" } }
                .take(500)
            // Series entries whose filename explicitly names another episode are discarded here
            // and checked again in prepare.
            if (identity.type == "series" && EpisodeFilename.isExplicitMismatch(
                    filename, identity.season, identity.episode)
            ) return@mapNotNull null
            SourceItem(
                title = filename,
                provider = provider,
                infoHash = hash,
                fileIndex = if (stream.has("fileIdx") && !stream.isNull("fileIdx"))
                    stream.optInt("fileIdx", -1).takeIf { it >= 0 } else null,
                directUrl = directUrl,
                detail = listOf(
                    stream.optString("name"),
                    description.lineSequence().drop(1).joinToString(" · "),
                ).filter { it.isNotBlank() }.joinToString(" · ").take(800),
                sizeBytes = SourceMetadata.sizeBytes(stream),
                qualityHeight = SourceMetadata.qualityHeight(stream),
                headers = requestHeaders,
            )
        }
    }

    // Items sharing a direct URL, or else the same hash and file index, collapse into one. The
    // first item's fields win, provider names are joined, e.g. "Source 1 + Source 2", and size and
    // quality come from the first item that has them.
    private fun deduplicate(items: List<SourceItem>): List<SourceItem> =
        items.groupBy {
            // A direct URL takes priority as the key, so an item with both a URL and a hash is
            // grouped by its URL only.
            if (it.directUrl.isNotBlank()) Triple("", null, it.directUrl)
            else Triple(it.infoHash, it.fileIndex, "")
        }
            .values.map { group ->
                group.first().copy(
                    provider = group.map { it.provider }.distinct().joinToString(" + "),
                    sizeBytes = group.firstNotNullOfOrNull { it.sizeBytes },
                    qualityHeight = group.firstNotNullOfOrNull { it.qualityHeight },
                )
            }

    // Without a configured order, offcloud is used if one can be built, otherwise torbox; ids
    // outside DebridServices.IDS are dropped and duplicates keep their first position.
    private fun activeServices(): List<String> =
        (serviceOrder?.invoke() ?: listOf(if (offcloud() != null) "offcloud" else "torbox"))
            .filter { it in DebridServices.IDS }
            .distinct()

    private fun checkCaches(services: List<String>, hashes: List<String>): List<CacheResult> {
        // With no hashes, each service gets an empty, non-failed result without any request.
        if (hashes.isEmpty()) return services.map { CacheResult(it, emptySet(), false) }
        // A single service is checked on the calling thread; two or more get one thread each, and
        // results come back in service order.
        if (services.size < 2) return services.map { checkCache(it, hashes) }
        val executor = Executors.newFixedThreadPool(services.size)
        try {
            return services.map { service ->
                executor.submit(Callable { checkCache(service, hashes) })
            }.map { future ->
                try {
                    future.get()
                } catch (error: ExecutionException) {
                    throw error.cause as? Exception ?: error
                }
            }
        } finally {
            executor.shutdownNow()
        }
    }

    private fun checkCache(service: String, hashes: List<String>): CacheResult {
        // Services in CHECK_ON_PLAY are reported as having nothing cached but not failed;
        // prepareFirstCached checks them one source at a time.
        if (service in LinkDebrids.CHECK_ON_PLAY) return CacheResult(service, emptySet(), false)
        // Synchronized because several chunk threads add to this set at once.
        val cached = Collections.synchronizedSet(mutableSetOf<String>())
        // Batch size per request depends on the service, e.g. 130 hashes on torbox with size 40
        // give chunks of 40, 40, 40 and 10.
        val chunkSize = when (service) {
            "offcloud" -> 100
            "premiumize" -> 50
            else -> 40
        }
        return try {
            val chunks = hashes.chunked(chunkSize)
            // A single chunk runs inline instead of starting a pool.
            if (chunks.size == 1) {
                checkCached(service, cached, chunks.single())
            } else {
                // Chunk threads are capped at 4; extra chunks queue.
                val executor = Executors.newFixedThreadPool(chunks.size.coerceAtMost(4))
                try {
                    chunks.map { chunk ->
                        executor.submit { checkCached(service, cached, chunk) }
                    }.forEach { future ->
                        try {
                            future.get()
                        } catch (error: ExecutionException) {
                            throw error.cause as? Exception ?: error
                        }
                    }
                } finally {
                    executor.shutdownNow()
                }
            }
            CacheResult(service, cached.toSet(), failed = false)
        } catch (error: InterruptedException) {
            throw error
        } catch (_: Exception) {
            // Hashes found before the failure are kept, but the result is flagged so callers know
            // the set may be incomplete.
            CacheResult(service, cached.toSet(), failed = true)
        }
    }

    private fun checkCached(
        service: String,
        destination: MutableSet<String>,
        chunk: List<String>,
    ) {
        // Checked before each request, so chunks still queued stop once shutdownNow interrupts the
        // pool.
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedException("Source search cancelled.")
        }
        // Any service other than offcloud and torbox goes to links; a missing links or offcloud
        // throws here and is recorded as a failed check.
        val found = when (service) {
            "offcloud" -> (offcloud() ?: error("Connect Offcloud in Settings."))
                .cached(chunk)
            "torbox" -> torbox.cached(chunk)
            else -> checkNotNull(links)
                .cached(service, chunk)
        }
        // Answers are lowercased and limited to hashes in this chunk, so a service cannot mark
        // hashes it was not asked about.
        destination += found.map { it.lowercase() }
            .filter { it in chunk }
    }

    // Attempts in order: direct URL, every service that currently caches the hash, then a new
    // transfer on one download service.
    fun prepare(source: SourceItem, identity: PlaybackIdentity): PreparedSource {
        validateIdentity(identity)
        require(identity.type != "series" ||
            !EpisodeFilename.isExplicitMismatch(
                source.title, identity.season, identity.episode)) {
            "This source identifies a different episode. Choose another source."
        }
        // A direct URL takes priority over a hash and is validated again because the item may not
        // come from parseStreams.
        if (source.directUrl.isNotBlank()) {
            require(isWebLink(source.directUrl)) { "Only HTTP and HTTPS video sources are supported." }
            return PreparedSource.Direct(source.directUrl, identity, source.headers)
        }
        val hash = source.infoHash.lowercase()
        require(HASH.matches(hash)) { "The selected source has no valid torrent hash." }
        val services = activeServices()
        if (services.isEmpty()) error("Connect a debrid service in Settings first.")
        // Cache status is checked again rather than trusting source.cached, since it may have
        // changed since the search.
        val cacheResults = checkCaches(services, listOf(hash))
        val cached = cacheResults
            .filter { hash in it.hashes }
            .map { it.service }
        var cachedFailure: Exception? = null
        // Each caching service is tried in service order; the first success returns, and only the
        // first failure is kept and thrown if all fail.
        for (service in cached) {
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedException("Source preparation cancelled.")
            }
            try {
                return prepareWith(service, source.copy(cached = true), identity)
            } catch (error: InterruptedException) {
                throw error
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (cachedFailure == null) cachedFailure = error
            }
        }
        cachedFailure?.let { throw it }
        // A source shown as cached that no service now reports is refused instead of silently
        // starting a download.
        if (source.cached) {
            throw IllegalStateException(
                "This source is no longer cached on your connected services. " +
                    "Refresh sources before starting a cloud download.",
            )
        }
        // Do not pick a download account while any cache check failed.
        if (cacheResults.any { it.failed }) {
            // A failed check might have hidden a cached copy, so no transfer is started.
            error(
                "Cache availability could not be verified. Try again before starting a download.",
            )
        }
        // The item's chosen download service wins; otherwise the first connected service in
        // DebridServices.TRANSFERS, and it must still be connected.
        val target = source.downloadService
            ?: services.firstOrNull { it in DebridServices.TRANSFERS }
            ?: error("This link isn't cached on your connected services. Choose another link.")
        check(target in services) { "The selected download account changed. Refresh sources." }
        return prepareWith(target, source.copy(cached = false), identity)
    }

    // Routes to the service's own preparation; a null from links means the hash is no longer
    // cached there.
    private fun prepareWith(service: String, source: SourceItem, identity: PlaybackIdentity): PreparedSource =
        if (service == "offcloud") {
            (offcloud() ?: error("Connect Offcloud in Settings first."))
                .prepare(source, identity)
        } else if (service == "torbox") {
            prepareTorBox(source, identity)
        } else {
            checkNotNull(links).prepare(service, source, identity)
                ?: error("This link is no longer cached on ${DebridServices.name(service)}. Refresh sources.")
        }

    // Active services whose cache is only checked at play time.
    fun checkOnPlayServices(): List<String> = activeServices().filter { it in LinkDebrids.CHECK_ON_PLAY }

    // Returns null when no check-on-play service is connected or no candidate produced files.
    fun prepareFirstCached(
        candidates: List<SourceItem>,
        identity: PlaybackIdentity,
        progress: (Int, Int, String) -> Unit = { _, _, _ -> },
    ): PreparedSource.Links? {
        validateIdentity(identity)
        val services = checkOnPlayServices()
        if (services.isEmpty()) return null
        val links = checkNotNull(this.links)
        // Only candidates with a valid hash and no explicit episode mismatch are tried, capped at
        // LinkDebrids.CHECK_LIMIT.
        val ordered = candidates.filter {
            it.infoHash.lowercase().matches(HASH) &&
                (identity.type != "series" ||
                    !EpisodeFilename.isExplicitMismatch(
                        it.title,
                        identity.season,
                        identity.episode,
                    ))
        }.take(LinkDebrids.CHECK_LIMIT)
        // Each source is tried on every service before moving to the next source, so candidate
        // order takes priority over service order.
        for ((sourceIndex, source) in ordered.withIndex()) {
            for (service in services) {
                if (Thread.currentThread().isInterrupted) {
                    throw InterruptedException("Source preparation cancelled.")
                }
                // Progress reports the 1-based source position, the total and the service about to
                // be tried.
                progress(sourceIndex + 1, ordered.size, service)
                try {
                    val prepared = links.prepare(service, source, identity)
                    if (prepared != null && prepared.files.isNotEmpty()) return prepared
                } catch (error: InterruptedException) {
                    throw error
                } catch (error: ApiException) {
                    // Authorization errors (401, 403) abort the loop; other API errors and
                    // IllegalStateException move to the next service.
                    if (error.code == 401 || error.code == 403) throw error
                } catch (_: IllegalStateException) {
                    // Try the next service or source.
                }
            }
        }
        return null
    }

    fun streamUrl(prepared: PreparedSource.Links, file: DebridFile): String? =
        checkNotNull(links).streamUrl(prepared, file)

    private fun prepareTorBox(source: SourceItem, identity: PlaybackIdentity): PreparedSource.Files {
        val hash = source.infoHash.lowercase()
        require(HASH.matches(hash)) { "The selected source has no valid torrent hash." }
        // Rechecks the cache first, so a hash cached since the search is prepared without adding a
        // transfer.
        if (torbox.cached(listOf(hash)).contains(hash)) {
            return torbox.prepareCached(source, identity)
        }
        if (source.cached) {
            throw IllegalStateException(
                "This source is no longer cached. Refresh sources before starting a cloud download.",
            )
        }
        // The magnet is added before polling, so the transfer stays in the TorBox library even if
        // polling times out.
        val transferId = torbox.addMagnet(hash)
        // Poll for up to 20 seconds until the transfer lists its files.
        val deadline = monotonicNanos() + 20_000_000_000L
        while (!Thread.currentThread().isInterrupted) {
            try {
                val folder = torbox.folder("torrents", transferId)
                if (folder.ready && folder.files.isNotEmpty()) {
                    // Guards against the folder lookup answering for a different transfer than the
                    // one just added.
                    check(folder.id == transferId && folder.kind == "torrents") {
                        "TorBox returned a different transfer. Open the selected file in your cloud library."
                    }
                    val choices = EpisodeFilename.choices(
                        folder.files.map { VideoCandidate(it.id, it.name, it.size) },
                        source.title,
                        identity,
                    )
                    val files = choices.map { CloudFile(it.id, it.name, it.size) }
                    // Automatic choice is the preferred episode match, or the only file when
                    // exactly one remains; otherwise null and the user must pick.
                    val automaticId = EpisodeFilename.preferredId(choices, source.title)
                        ?: files.singleOrNull()?.id
                    return PreparedSource.Files(folder, files, identity, automaticId)
                }
            } catch (error: ApiException) {
                // A 404 or ITEM_NOT_FOUND means the transfer is not visible yet and polling
                // continues; any other API error is thrown.
                if (error.code != 404 && error.errorKey != "ITEM_NOT_FOUND") throw error
            }
            val remainingNanos = deadline - monotonicNanos()
            if (remainingNanos > 0L) {
                // Sleeps at most 1.5 s, rounding remaining nanoseconds up to whole milliseconds,
                // e.g. 400_000_001 ns gives 401 ms.
                pause(minOf(1_500L, (remainingNanos + 999_999L) / 1_000_000L))
                if (!Thread.currentThread().isInterrupted) continue
            }
            // Reached once the deadline has passed.
            throw IllegalStateException(
                "This transfer is not ready to play yet. It remains in your TorBox library; " +
                    "try again once TorBox has finished processing it.",
            )
        }
        // Reached when the thread is interrupted before a poll.
        throw InterruptedException("Source preparation was cancelled.")
    }

    // Resolves to one playback URL; sources that need a file choice throw instead.
    fun resolve(source: SourceItem, identity: PlaybackIdentity): String =
        when (val prepared = prepare(source, identity)) {
            is PreparedSource.Direct -> prepared.url
            is PreparedSource.OffcloudFiles -> prepared.files.singleOrNull()?.url
                ?: error("Choose a video file before playing.")
            is PreparedSource.Links -> prepared.files.singleOrNull()
                ?.let { streamUrl(prepared, it) }
                ?: error("Choose a video file before playing.")
            is PreparedSource.Files -> {
                val file = prepared.automaticFile
                    ?: error("This source contains multiple video versions. Choose a video file before playing.")
                // With an account tag the URL comes from resolvedUrls, and getValue throws if the
                // file id is missing; otherwise TorBox is asked for it.
                val url = if (prepared.accountTag != null) {
                    prepared.resolvedUrls.getValue(file.id)
                } else {
                    torbox.streamUrl(prepared.folder.kind, prepared.folder.id, file.id)
                }
                require(isHttps(url)) { "TorBox did not return a supported HTTPS playback link." }
                url
            }
        }

    private fun validateIdentity(identity: PlaybackIdentity) {
        // Only "tt" followed by 5 to 12 digits is accepted.
        require(IMDB_ID.matches(identity.imdbId)) { "This title has no supported IMDb identifier." }
        require(identity.type == "movie" || identity.type == "series") { "This media type is not supported." }
        // Series need season >= 0 (season 0 allowed) and an episode of at least 1.
        require(identity.type != "series" || (identity.season >= 0 && identity.episode > 0)) {
            "Choose an episode before searching for sources."
        }
    }

    // Reads behaviorHints.proxyHeaders.request; any missing level yields no headers.
    private fun requestHeaders(stream: JSONObject): Map<String, String> {
        val request = stream.optJSONObject("behaviorHints")
            ?.optJSONObject("proxyHeaders")
            ?.optJSONObject("request")
            ?: return emptyMap()
        return request.keys().asSequence()
            .mapNotNull { name ->
                val value = request.optString(name)
                when {
                    name.isBlank() -> null
                    // Names containing spaces, control characters or colons, and values containing
                    // CR or LF, are dropped so they cannot split a header line.
                    name.any { it.code <= 32 || it == ':' } -> null
                    value.any { it == '\r' || it == '\n' } -> null
                    else -> name to value
                }
            }
            .take(20)
            .toMap()
    }

    // Accepts http or https with a non-blank host and no user info; unparseable input returns
    // false.
    private fun isWebLink(value: String): Boolean = try {
        val uri = URI(value)
        (uri.scheme.equals("https", true) || uri.scheme.equals("http", true)) &&
            !uri.host.isNullOrBlank() && uri.userInfo == null
    } catch (_: Exception) {
        false
    }

    // Same rule as isWebLink but HTTPS only, used for TorBox playback URLs.
    private fun isHttps(value: String): Boolean = try {
        val uri = URI(value)
        uri.scheme.equals("https", true) && !uri.host.isNullOrBlank() && uri.userInfo == null
    } catch (_: Exception) {
        false
    }

    companion object {
        /**
         * Lowercase only, so callers lowercase hashes before matching.
         */
        private val HASH = Regex("[a-f0-9]{40}")
        private val IMDB_ID = Regex("tt[0-9]{5,12}")
    }
}
