package dev.pov.tv

import android.content.Context
import dev.pov.tv.data.SecureStore

// Settings sections for playback: seek previews, subtitles, audio, read-ahead and Dolby Vision.
// A change the session can take while playing goes to its refresh methods; read-ahead and Dolby
// Vision apply from the next video.

internal fun MainActivity.seekPreviewSettings() {
    val previews = ObrelioPreferences(this)
    section("Seek previews")
    buttons(
        button("Seek previews: ${onOff(previews.enabled)}", "settings:previews") {
            previews.enabled = !previews.enabled
            refresh()
        },
        keyButton("Obrelio key", ObrelioPreferences.KEY),
    )
}

internal fun MainActivity.subtitleSettings() {
    val subtitles = SubtitlePreferences(this)
    section("Subtitles")
    buttons(
        button("Language: ${subtitles.languageLabel}", "settings:subtitle-language") {
            pick("Subtitle language", SubtitlePreferences.COMMON_LANGUAGES.map { code ->
                PlayerSheetChoice(languageName(code, "Automatic (device preference)"), code == subtitles.language) {
                    subtitles.language = code
                    InAppPlaybackSession.refreshSubtitleLanguage()
                    refresh()
                }
            })
        },
        button("Size: ${subtitles.sizeLabel}", "settings:subtitle-size") { pick("Subtitle size", subtitleSizeChoices(this, ::refresh)) },
        button("Position: ${subtitles.positionLabel}", "settings:subtitle-position") {
            pick("Subtitle position", subtitlePositionChoices(this, ::refresh))
        },
    )
    buttons(
        button("Bold: ${onOff(subtitles.boldText)}", "settings:subtitle-bold") {
            subtitles.boldText = !subtitles.boldText
            InAppPlaybackSession.refreshSubtitleStyle()
            refresh()
        },
        button("Transparent background: ${onOff(subtitles.transparentBackground)}", "settings:subtitle-background") {
            subtitles.transparentBackground = !subtitles.transparentBackground
            InAppPlaybackSession.refreshSubtitleStyle()
            refresh()
        },
        button("Search online: ${onOff(subtitles.autoFetch)}", "settings:subtitle-search") {
            subtitles.autoFetch = !subtitles.autoFetch
            refresh()
        },
        keyButton("Wyzie key", InAppPlaybackSession.WYZIE_KEY),
    )
}

internal fun MainActivity.audioSettings() {
    val audio = AudioPreferences(this)
    val codes = SubtitlePreferences.COMMON_LANGUAGES - "off"
    section("Audio")
    buttons(
        button("Language: ${languageName(audio.language, "Device language")}", "settings:audio-language") {
            pick("Audio language", codes.map { code ->
                PlayerSheetChoice(languageName(code, "Device language"), code == audio.language) {
                    audio.language = code
                    InAppPlaybackSession.refreshAudioLanguage()
                    refresh()
                }
            })
        },
        // The fallback follows the audio and the subtitle language.
        button("Fallback: ${languageName(audio.fallback, "None")}", "settings:audio-fallback") {
            pick("Fallback language", codes.map { code ->
                PlayerSheetChoice(languageName(code, "None"), code == audio.fallback) {
                    audio.fallback = code
                    InAppPlaybackSession.refreshAudioLanguage()
                    InAppPlaybackSession.refreshSubtitleLanguage()
                    refresh()
                }
            })
        },
    )
}

internal fun MainActivity.videoSettings() {
    val readAhead = ReadAheadPreferences(this)
    val video = VideoCompatibilityPreferences(this)
    section("Video")
    buttons(
        button("Read-ahead: ${readAhead.mode.label}", "settings:read-ahead") {
            pick("Read-ahead", ReadAhead.entries.map { mode ->
                PlayerSheetChoice(mode.label, mode == readAhead.mode) { readAhead.mode = mode; refresh() }
            })
        },
        button("Dolby Vision: ${video.mode.label}", "settings:dolby-vision") {
            pick("Dolby Vision", DolbyVisionMode.entries.map { mode ->
                PlayerSheetChoice(mode.label, mode == video.mode) { video.mode = mode; refresh() }
            })
        },
    )
    message("Read-ahead and Dolby Vision apply from the next video.")
}

/** The subtitle sizes; a choice restyles the playing subtitles. */
internal fun subtitleSizeChoices(context: Context, done: () -> Unit = {}): List<PlayerSheetChoice> {
    val subtitles = SubtitlePreferences(context)
    return SubtitlePreferences.SIZES.mapIndexed { index, size ->
        PlayerSheetChoice(SubtitlePreferences.SIZE_LABELS[index], size == subtitles.sizePercent) {
            subtitles.sizePercent = size
            InAppPlaybackSession.refreshSubtitleStyle()
            done()
        }
    }
}

/** The subtitle positions, in percent from the bottom (-1: the player's own); a choice moves the playing subtitles. */
internal fun subtitlePositionChoices(context: Context, done: () -> Unit = {}): List<PlayerSheetChoice> {
    val subtitles = SubtitlePreferences(context)
    return listOf(-1, SubtitlePreferences.DEFAULT_POSITION, 8, 15, 30).map { percent ->
        PlayerSheetChoice(if (percent < 0) "Default" else "$percent% from bottom", percent == subtitles.positionPercent) {
            subtitles.positionPercent = percent
            InAppPlaybackSession.refreshSubtitleStyle()
            done()
        }
    }
}

// A key saved in SecureStore: typed in a dialog, a blank entry removes it.
private fun MainActivity.keyButton(name: String, key: String) = SecureStore(this).let { store ->
    button("$name: ${if (store.has(key)) "Saved" else "Not set"}", "settings:$key") {
        ask(name) { text ->
            if (text.isBlank()) store.remove(key) else store.put(key, text)
            refresh()
        }
    }
}

private fun onOff(on: Boolean) = if (on) "On" else "Off"

private fun languageName(code: String, blank: String) =
    if (code.isBlank()) blank else SubtitlePreferences.LANGUAGES.firstOrNull { it.first == code }?.second ?: code
