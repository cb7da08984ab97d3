package dev.pov.tv

import android.widget.TextView
import dev.pov.tv.data.CatalogApi
import dev.pov.tv.data.CloudFolder
import dev.pov.tv.data.CloudMetadata
import dev.pov.tv.data.DebridServices
import dev.pov.tv.data.EpisodeFilename
import dev.pov.tv.data.MediaItemData
import dev.pov.tv.data.OffcloudApi
import dev.pov.tv.data.OffcloudDownload
import dev.pov.tv.data.PlaybackIdentity
import dev.pov.tv.data.SecureStore
import dev.pov.tv.data.SourceMetadata
import dev.pov.tv.data.TorBoxApi

/** Cloud: the TorBox libraries (torrents, usenet, web downloads) and Offcloud's, folder by folder. */
internal fun MainActivity.cloudScreen() {
    val store = SecureStore(this)
    val torbox = TorBoxApi(store)
    val offcloud = OffcloudApi(store)
    val kinds = if (store.has(DebridServices.credential("torbox"))) TORBOX_LIBRARIES else emptyMap()
    if (kinds.isEmpty() && !offcloud.connected()) {
        message("Connect TorBox or Offcloud in Settings to browse your cloud library.")
        return
    }
    val loading = message("Loading your cloud library…")
    background({
        kinds.map { (kind, title) -> title to runCatching { torbox.cloud(kind) } } to
            offcloud.takeIf { it.connected() }?.let { runCatching { it.cloud() } }
    }) { (libraries, downloads) ->
        body.removeView(loading)
        libraries.forEach { (title, folders) ->
            section(title)
            library(folders) { folder ->
                val state = if (!folder.ready) "downloading" else if (folder.files.size == 1) "1 file" else "${folder.files.size} files"
                buttons(button("${folder.name} · $state", "cloud:${folder.kind}:${folder.id}") { push { torboxFolder(torbox, folder) } })
            }
        }
        downloads?.let { found ->
            section("Offcloud")
            library(found) { download ->
                buttons(button("${download.name} · ${download.status}", "cloud:offcloud:${download.id}") { push { offcloudFolder(offcloud, download) } })
            }
        }
        focusContent()
    }
}

private val TORBOX_LIBRARIES = linkedMapOf("torrents" to "TorBox torrents", "usenet" to "TorBox usenet", "webdl" to "TorBox web downloads")

private fun <T> MainActivity.library(entries: Result<List<T>>, row: (T) -> Unit) {
    entries.fold({ list -> if (list.isEmpty()) message("Nothing here yet.") else list.forEach(row) }) {
        message(uiErrorMessage(it as? Exception ?: throw it))
    }
}

// A file of a cloud folder: its fallback history key, and how its link is fetched.
private class CloudEntry(val name: String, val size: Long, val service: String, val key: String, val link: () -> String)

private fun MainActivity.torboxFolder(api: TorBoxApi, folder: CloudFolder) {
    section(folder.name)
    if (!folder.ready) message("TorBox is still downloading this; its files play once it has finished.")
    cloudFiles(folder.files.map { file ->
        CloudEntry(file.name, file.size, "torbox", "torbox:${folder.kind}:${folder.id}:${file.id}") {
            api.streamUrl(folder.kind, folder.id, file.id)
        }
    })
}

private fun MainActivity.offcloudFolder(api: OffcloudApi, download: OffcloudDownload) {
    section(download.name)
    background({ api.cloudFiles(download) }) { files ->
        cloudFiles(files.map { file -> CloudEntry(file.name, file.size, "offcloud", "offcloud:${download.id}:${file.id}") { file.url } })
    }
}

// Each file is identified first (its title and episode from the catalog), so what it plays is
// known to the history and the trackers; an identified file also offers its title's sources.
private fun MainActivity.cloudFiles(entries: List<CloudEntry>) {
    val loading = message("Identifying the files…")
    val catalog = CatalogApi()
    background({ entries.map { it to identify(catalog, it.name) } }) { identified ->
        body.removeView(loading)
        if (identified.isEmpty()) message("This folder has no files.")
        identified.forEach { (entry, match) ->
            val size = SourceMetadata.sizeLabel(entry.size).takeIf { entry.size > 0 && it.isNotBlank() }
            val play = button(listOfNotNull(entry.name, size).joinToString(" · "), "file:${entry.key}") {
                background({ entry.link() }) { url ->
                    val identity = match?.second
                    play(url, identity, entry.service, entry.name, entry.size, key = identity?.let(::playbackKey) ?: entry.key)
                }
            }
            val title = TextView(this).apply {
                text = match?.let { playbackTitle(it.second) } ?: "Not identified"
                setTextColor(theme.palette.muted)
            }
            buttons(play, title)
        }
        // A sub-screen: the focus fell to the navigation while the files loaded; it comes back here.
        focusContent()
    }
}

/** The catalog title (and, for an episode file, the episode) a cloud file's name points to, or null. */
internal fun identify(catalog: CatalogApi, name: String): Pair<MediaItemData, PlaybackIdentity>? = runCatching {
    val query = CloudMetadata.query(name) ?: return null
    val candidates = (query.type?.let(::listOf) ?: listOf("movie", "series")).flatMap { catalog.search(query.title, it) }
    val media = CloudMetadata.match(query, candidates) ?: return null
    if (media.type == "movie") return media to PlaybackIdentity(media.imdbId, "movie", media.title)
    // Only a name that points to exactly one of the series' episodes identifies an episode.
    val episode = catalog.details(media).episodes
        .singleOrNull { !EpisodeFilename.isExplicitMismatch(name, it.season, it.episode) } ?: return null
    media to PlaybackIdentity(media.imdbId, "series", media.title, episode.season, episode.episode)
}.getOrNull()
