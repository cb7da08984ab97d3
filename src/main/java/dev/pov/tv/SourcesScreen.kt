package dev.pov.tv

import android.app.AlertDialog
import android.content.Intent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import dev.pov.tv.data.DebridServices
import dev.pov.tv.data.LastPlayedLinks
import dev.pov.tv.data.MediaItemData
import dev.pov.tv.data.PlaybackIdentity
import dev.pov.tv.data.PreparedSource
import dev.pov.tv.data.SecureStore
import dev.pov.tv.data.SourceItem
import dev.pov.tv.data.SourceLanguageOrder
import dev.pov.tv.data.SourceMetadata
import dev.pov.tv.data.SourceResolver
import dev.pov.tv.data.SourceSortOrder
import dev.pov.tv.data.TorBoxApi
import java.util.Locale
import org.json.JSONObject

/** The sources of a movie or an episode. */
internal fun MainActivity.openSources(item: MediaItemData, identity: PlaybackIdentity) {
    push { sourcesPage(identity.copy(title = identity.title.ifBlank { item.title })) }
}

// The last working link first, then the providers' sources once the search answers.
private fun MainActivity.sourcesPage(identity: PlaybackIdentity) {
    val store = SecureStore(this)
    section("Sources · ${playbackTitle(identity)}")
    LastPlayedLinks(store).find(identity)?.let { link ->
        buttons(button("Play the last working link · ${link.name.ifBlank { link.service?.let(DebridServices::name) ?: "Direct link" }}", "last-link") {
            play(link.url, identity, link.service, link.name, link.size, link.headers, link.key)
        })
    }
    val status = message("Searching the source providers…")
    val resolver = SourceResolver(store, TorBoxApi(store))
    background({ resolver.search(identity) }, onError = { status.text = uiErrorMessage(it) }) { result ->
        sourceList(resolver, identity, result, status)
    }
}

/** Lists the sources found, sorted by quality and size, then by the preferred languages. */
internal fun MainActivity.sourceList(
    resolver: SourceResolver,
    identity: PlaybackIdentity,
    result: SourceResolver.SearchResult,
    status: TextView,
) {
    val audio = AudioPreferences(this)
    val order = SourceLanguageOrder(audio.language, SubtitlePreferences(this).language, audio.fallback)
    val sources = order.sorted(result.items, SourceSortOrder())
    status.text = listOfNotNull(
        if (sources.isEmpty()) "No sources were found." else if (sources.size == 1) "1 source" else "${sources.size} sources",
        result.unavailableProviders.takeIf { it.isNotEmpty() }?.let { "Not reachable: ${it.joinToString(", ")}." },
    ).joinToString(" · ")
    sources.forEachIndexed { index, source ->
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(6), 0, dp(6))
            addView(button(source.title, "source:$index") { choose(resolver, identity, sources, index) }, WRAP_PARAMS)
            if (source.detail.isNotBlank()) addView(TextView(context).apply {
                text = source.detail
                textSize = 13f
                setTextColor(theme.palette.muted)
                setPadding(dp(4), dp(4), 0, dp(4))
            })
            addView(SourceBadgeStrip(context, badges(source, order)))
        })
    }
    // A sub-screen: the focus fell to the navigation while the search ran; it comes back here.
    focusContent()
}

private val WRAP_PARAMS get() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

private fun badges(source: SourceItem, order: SourceLanguageOrder): List<SourceBadge> = buildList {
    source.qualityHeight?.takeIf { it > 0 }?.let { height ->
        val tone = when {
            height >= 2160 -> SourceBadgeTone.UHD
            height >= 1080 -> SourceBadgeTone.FULL_HD
            height >= 720 -> SourceBadgeTone.HD
            else -> SourceBadgeTone.OTHER
        }
        add(SourceBadge(DecoderLimits.label(height), tone, quality = true))
    }
    source.sizeBytes?.let(SourceMetadata::sizeLabel)?.takeIf(String::isNotBlank)?.let { add(SourceBadge(it)) }
    add(SourceBadge(source.provider))
    source.services.forEach { add(SourceBadge("${DebridServices.name(it)} cached", SourceBadgeTone.OTHER)) }
    val languages = order.detect(source)
    languages.audio.forEach { add(SourceBadge(language(it))) }
    if (languages.multiAudio) add(SourceBadge("Multi audio"))
    languages.subtitles.forEach { add(SourceBadge("${language(it)} subtitles")) }
}

private fun language(code: String) = Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH)

// A torrent that no checked service holds is tried on the check-on-play services, from the chosen
// source down the list; anything else, and what they do not hold, is prepared as chosen.
private fun MainActivity.choose(resolver: SourceResolver, identity: PlaybackIdentity, sources: List<SourceItem>, index: Int) {
    val source = sources[index]
    preparing("Preparing ${source.title}…", { progress ->
        val checked = if (source.directUrl.isBlank() && !source.cached) {
            resolver.prepareFirstCached(sources.drop(index).filter { it.directUrl.isBlank() }, identity) { number, total, service ->
                progress("Checking source $number of $total on ${DebridServices.name(service)}…")
            }
        } else null
        checked ?: resolver.prepare(source, identity)
    }) { prepared -> playPrepared(resolver, source, prepared) }
}

// Plays the prepared source; a pack offers its files, the one that matches the source marked.
private fun MainActivity.playPrepared(resolver: SourceResolver, source: SourceItem, prepared: PreparedSource) {
    val identity = prepared.identity
    val store = SecureStore(this)
    when (prepared) {
        is PreparedSource.Direct -> play(prepared.url, identity, null, source.title, source.sizeBytes, prepared.headers)
        is PreparedSource.OffcloudFiles -> chooseFile(prepared.files, prepared.files.singleOrNull(),
            prepared.files.find { it.id == prepared.preferredFileId }, { it.name to it.size }) { file ->
            play(file.url, identity, "offcloud", file.name, file.size)
        }
        is PreparedSource.Links -> chooseFile(prepared.files, prepared.files.singleOrNull(),
            prepared.files.find { it.id == prepared.preferredFileId }, { it.name to it.size }) { file ->
            preparing("Opening ${file.name}…", { resolver.streamUrl(prepared, file) ?: error("No playback link was returned.") }) { url ->
                play(url, identity, prepared.service, file.name, file.size)
            }
        }
        is PreparedSource.Files -> chooseFile(prepared.files, prepared.automaticFile,
            prepared.files.find { it.id == prepared.preferredFileId }, { it.name to it.size }) { file ->
            preparing("Opening ${file.name}…", {
                val torbox = TorBoxApi(store)
                prepared.resolvedUrls[file.id]
                    // A cached entry made for this source is gone again: its links come with a new one.
                    ?: if (prepared.accountTag != null) torbox.prepareCached(source, identity, file).resolvedUrls.getValue(file.id)
                    else torbox.streamUrl(prepared.folder.kind, prepared.folder.id, file.id)
            }) { url -> play(url, identity, "torbox", file.name, file.size) }
        }
    }
}

private fun <T> MainActivity.chooseFile(files: List<T>, automatic: T?, preferred: T?, facts: (T) -> Pair<String, Long>, play: (T) -> Unit) {
    if (automatic != null) return play(automatic)
    pick("Choose a file", files.map { file ->
        val (name, size) = facts(file)
        val label = SourceMetadata.sizeLabel(size).takeIf { size > 0 && it.isNotBlank() }?.let { "$name · $it" } ?: name
        PlayerSheetChoice(label, checked = file == preferred) { play(file) }
    })
}

/** Runs [work] on its own thread behind a dialog that shows its progress; Cancel interrupts it. */
private fun <T> MainActivity.preparing(text: String, work: ((String) -> Unit) -> T, done: (T) -> Unit) {
    val status = TextView(this).apply {
        this.text = text
        textSize = 16f
        setPadding(dp(24), dp(12), dp(24), dp(12))
    }
    val dialog = AlertDialog.Builder(this).setTitle("Preparing the source").setView(status)
        .setNegativeButton("Cancel", null).create()
    val thread = Thread {
        val result = try {
            Result.success(work { line -> handler.post { status.text = line } })
        } catch (e: Exception) {
            Result.failure(e)
        }
        handler.post {
            // A dismissed dialog means the user cancelled: the result is dropped.
            if (!dialog.isShowing || isDestroyed) return@post
            result.fold({ dialog.dismiss(); done(it) }) { error ->
                dialog.setTitle("This source could not be prepared")
                status.text = uiErrorMessage(error as Exception)
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text = "Close"
            }
        }
    }
    dialog.setOnDismissListener { thread.interrupt() }
    dialog.show()
    thread.start()
}

/** Opens the player on a link with every extra InAppPlaybackSession.start reads. */
internal fun MainActivity.play(
    url: String,
    identity: PlaybackIdentity?,
    service: String?,
    name: String,
    size: Long?,
    headers: Map<String, String> = emptyMap(),
    key: String = identity?.let(::playbackKey) ?: url,
) {
    startActivity(Intent(this, PlayerActivity::class.java)
        .putExtra("url", url)
        .putExtra("key", key)
        .putExtra("headers", JSONObject(headers as Map<*, *>).toString())
        .putExtra("title", identity?.let(::playbackTitle) ?: name)
        .putExtra("media_name", name)
        .putExtra("media_size", size ?: 0L)
        .putExtra("identity", identity?.toJson()?.toString())
        .putExtra("debrid_service", service)
        .putExtra("playback_account", LastPlayedLinks(SecureStore(this)).scope(service))
        .putExtra("resume", PlaybackStore(this).resume(key))
        // Without local history, a resume point Home read from the tracker gives the start.
        .putExtra("resume_percent", keep(RESUME_PERCENT) { HashMap<String, Double>() }[key] ?: 0.0))
}

/** The history key of what plays: the IMDb id, with season and episode for an episode. */
internal fun playbackKey(identity: PlaybackIdentity): String =
    if (identity.type == "series") "${identity.imdbId}:${identity.season}:${identity.episode}" else identity.imdbId

internal fun playbackTitle(identity: PlaybackIdentity): String =
    if (identity.type == "series") "${identity.title} · S${identity.season} E${identity.episode}" else identity.title
