/*
 * Turns Media3 track information into a menu of audio or subtitle choices, and turns a picked
 * choice back into track selection parameters. choices reads the current Tracks and
 * TrackSelectionParameters and lists Automatic, then Off for subtitles only, then one entry per
 * track labelled by label. apply rebuilds the parameters from one of those entries. The object
 * keeps no state, so the list must be rebuilt after tracks or parameters change.
 */
package dev.pov.tv

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import java.util.Locale

internal object PlayerTrackOptions {
    /**
     * Only audio and text types are accepted. The check marks come from the parameters, not the
     * player: Automatic when the type is enabled with no override, Off when disabled, a track when
     * an override of this type names its group and index.
     */
    fun choices(
        tracks: Tracks,
        parameters: TrackSelectionParameters,
        type: Int,
    ): List<PlayerTrackChoice> {
        require(type == C.TRACK_TYPE_AUDIO || type == C.TRACK_TYPE_TEXT)
        val disabled = parameters.disabledTrackTypes.contains(type)
        val overridesOfType = parameters.overrides.values.filter { it.type == type }
        val choices = mutableListOf(
            PlayerTrackChoice(
                label = "Automatic",
                type = type,
                kind = TrackChoiceKind.AUTOMATIC,
                selected = !disabled && overridesOfType.isEmpty(),
            ),
        )
        if (type == C.TRACK_TYPE_TEXT) {
            choices += PlayerTrackChoice(
                label = "Off",
                type = type,
                kind = TrackChoiceKind.OFF,
                selected = disabled,
            )
        }
        tracks.groups
            .filter { it.type == type }
            .forEach { group ->
                for (index in 0 until group.length) {
                    // Disabling the type hides any leftover override, so no track is checked while
                    // Off is.
                    val selectedByOverride = !disabled && overridesOfType.any { override ->
                        override.mediaTrackGroup == group.mediaTrackGroup &&
                            index in override.trackIndices
                    }
                    // What the player plays can differ from what was requested, so both are kept
                    // and shown.
                    val selectedByPlayer = group.isTrackSelected(index)
                    val unsupportedReason = unsupportedReason(group.getTrackSupport(index))
                    // Numbers tracks 1, 2, 3… across all groups of this type, skipping Automatic
                    // and Off.
                    val ordinal = choices.count { it.kind == TrackChoiceKind.TRACK } + 1
                    // An unsupported track shows only its reason, and Requested appears only for
                    // an override the player is not following.
                    val label = label(group.getTrackFormat(index), ordinal) + buildString {
                        if (selectedByPlayer) append(" · Selected for playback")
                        if (unsupportedReason != null) {
                            append(" · Manual selection unavailable: ")
                            append(unsupportedReason)
                        } else if (selectedByOverride && !selectedByPlayer) {
                            append(" · Requested")
                        }
                    }
                    choices += PlayerTrackChoice(
                        label = label,
                        type = type,
                        kind = TrackChoiceKind.TRACK,
                        selected = selectedByOverride,
                        group = group.mediaTrackGroup,
                        index = index,
                        selectable = unsupportedReason == null,
                        activeForPlayback = selectedByPlayer,
                        unavailableReason = unsupportedReason,
                    )
                }
            }
        return choices
    }

    /**
     * Clearing every override of the type first leaves at most one forced track. The type is
     * disabled only for Off, so Automatic or a track turns subtitles back on.
     * IllegalArgumentException is thrown for Off on audio, an unselectable track, or a track with
     * no group, an out-of-range index or a mismatched type.
     */
    fun apply(
        parameters: TrackSelectionParameters,
        choice: PlayerTrackChoice,
    ): TrackSelectionParameters {
        require(choice.type == C.TRACK_TYPE_AUDIO || choice.type == C.TRACK_TYPE_TEXT)
        require(choice.kind != TrackChoiceKind.OFF || choice.type == C.TRACK_TYPE_TEXT)
        require(choice.selectable) { "This device cannot select the track's format" }
        val builder = parameters.buildUpon()
            .clearOverridesOfType(choice.type)
            .setTrackTypeDisabled(choice.type, choice.kind == TrackChoiceKind.OFF)
        if (choice.kind == TrackChoiceKind.TRACK) {
            val group = requireNotNull(choice.group)
            require(choice.index in 0 until group.length && group.type == choice.type)
            builder.setOverrideForType(TrackSelectionOverride(group, choice.index))
        }
        return builder.build()
    }

    /**
     * Maps a Media3 format support code to a reason: null when handled, and a generic text for any
     * unlisted code.
     */
    private fun unsupportedReason(support: Int): String? =
        when (support) {
            C.FORMAT_HANDLED -> null
            C.FORMAT_UNSUPPORTED_TYPE -> "unsupported media type"
            C.FORMAT_UNSUPPORTED_SUBTYPE -> "decoder does not support this codec"
            C.FORMAT_UNSUPPORTED_DRM -> "unsupported copy protection"
            C.FORMAT_EXCEEDS_CAPABILITIES -> "exceeds reported capabilities"
            else -> "unsupported format"
        }

    /**
     * Builds a line such as "2. English [en] · AC-3 · 6 ch · 640 kb/s": language, then title,
     * codec, channels, bitrate and flags, with duplicate parts dropped.
     */
    fun label(format: Format, ordinal: Int): String {
        val language = format.language.orEmpty().trim().replace('_', '-')
        val languageLabel: String = if (
            language.isBlank() || language.equals("und", ignoreCase = true)
        ) {
            "Unknown language"
        } else {
            val declared = Locale.forLanguageTag(language)
            val local = declared.getDisplayName(Locale.getDefault())
                .ifBlank { language }
            val native = declared.getDisplayName(declared).ifBlank { local }
            // Both names appear when they differ; a French track on an English device reads
            // "French / français [fr]".
            val name = if (local.equals(native, ignoreCase = true)) local else "$local / $native"
            "$name [${language.take(24)}]"
        }
        val parts = mutableListOf(languageLabel)

        fun add(value: String?) {
            if (value != null) {
                parts += value
            }
        }

        val explicitTitle = format.label
        // A title that only repeats the language label is skipped.
        if (!explicitTitle.isNullOrBlank() &&
            !explicitTitle.equals(languageLabel, ignoreCase = true)
        ) {
            add(explicitTitle.take(70))
        }
        // Unlisted types fall back to the codecs string, or else the MIME subtype (audio/alac
        // gives alac), cut to 28 characters.
        val codec = when (format.sampleMimeType) {
            MimeTypes.AUDIO_AC3 -> "AC-3"
            MimeTypes.AUDIO_E_AC3 -> "E-AC-3"
            MimeTypes.AUDIO_E_AC3_JOC -> "E-AC-3 JOC"
            MimeTypes.AUDIO_TRUEHD -> "TrueHD"
            MimeTypes.AUDIO_DTS -> "DTS"
            MimeTypes.AUDIO_DTS_HD -> "DTS-HD"
            MimeTypes.AUDIO_AAC -> "AAC"
            MimeTypes.AUDIO_OPUS -> "Opus"
            MimeTypes.AUDIO_VORBIS -> "Vorbis"
            MimeTypes.AUDIO_FLAC -> "FLAC"
            MimeTypes.AUDIO_MPEG -> "MP3"
            MimeTypes.APPLICATION_SUBRIP -> "SRT"
            MimeTypes.TEXT_VTT -> "WebVTT"
            MimeTypes.TEXT_SSA -> "SSA/ASS"
            MimeTypes.APPLICATION_TTML -> "TTML"
            MimeTypes.APPLICATION_PGS -> "PGS"
            MimeTypes.APPLICATION_VOBSUB -> "VobSub"
            else -> format.codecs?.take(28)
                ?: format.sampleMimeType
                    ?.substringAfter('/')
                    ?.take(28)
        }
        // A mapped short name plus different codecs reads "AAC (mp4a.40.2)". In the fallback case
        // the codec equals codecs and appears once.
        add(
            when {
                codec.isNullOrBlank() -> null
                format.codecs.isNullOrBlank() || codec.equals(format.codecs, ignoreCase = true) -> codec
                else -> "$codec (${format.codecs!!.take(28)})"
            },
        )
        if (format.channelCount > 0) add("${format.channelCount} ch")
        // Bitrate is in bits per second, so 640000 shows as 640 kb/s.
        if (format.bitrate > 0) add("${format.bitrate / 1000} kb/s")
        if (format.selectionFlags and C.SELECTION_FLAG_FORCED != 0) add("Forced")
        if (format.roleFlags and C.ROLE_FLAG_COMMENTARY != 0) add("Commentary")
        if (format.roleFlags and C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND != 0) add("SDH")
        return "$ordinal. ${parts.distinct().joinToString(" · ")}"
    }

    /**
     * Counts only track entries. While loading, an empty list reads as not yet loaded, and any
     * type other than audio is called subtitle.
     */
    fun description(
        choices: List<PlayerTrackChoice>,
        type: Int,
        loading: Boolean,
    ): String {
        val embedded = choices.filter { it.kind == TrackChoiceKind.TRACK }
        val kind = if (type == C.TRACK_TYPE_AUDIO) "audio" else "subtitle"
        if (embedded.isEmpty()) {
            return if (loading) {
                "Tracks are not loaded yet. This menu refreshes as the stream loads."
            } else {
                "This file exposes no embedded $kind tracks. The menu lists tracks from the open file."
            }
        }
        val selectable = embedded.count { it.selectable }
        return buildString {
            if (embedded.size == 1) {
                append("This file exposes only 1 $kind track.")
            } else {
                append(embedded.size)
                append(" $kind tracks in this file.")
            }
            // With 5 tracks, 3 of them selectable, this adds " 3 manually selectable · 2
            // unavailable for manual selection."
            if (selectable < embedded.size) {
                append(" ")
                append(selectable)
                append(" manually selectable · ")
                append(embedded.size - selectable)
                append(" unavailable for manual selection.")
            }
            append(" ✓ marks your preference. Active tracks say “Selected for playback”.")
        }
    }
}
