/*
 * Turns one PlayerMediaFacts snapshot into an ordered list of badges, one helper per badge kind,
 * and keeps no state between calls. Each helper returns null, false or an empty list when it
 * learns nothing, so that badge is skipped. Most helpers test the player fields first and fall
 * back to whole-word matches on the name through has. The source badge comes from the name alone.
 */
package dev.pov.tv

import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import dev.pov.tv.data.SourceMetadata

/**
 * Formats the media facts exposed by the active player into compact reference-style badges.
 *
 * The playback format supplies the authoritative video/audio technology whenever it is available.
 * Release-name parsing fills the gaps that are not represented there (Blu-ray/Remux source and
 * Dolby Vision inside an HEVC container) and supplies quality when no video size is known.
 */
object PlayerMediaBadges {
    /**
     * List order follows the order of the calls below. The name is cut to 4,000 characters before
     * any pattern is run, which bounds how much text each of the many has calls scans.
     */
    fun from(facts: PlayerMediaFacts): List<PlayerBadge> = buildList {
        val trustedName = facts.name.take(4_000)
        (quality(facts.width, facts.height) ?: SourceMetadata.qualityHeight(trustedName)?.let(SourceMetadata::qualityLabel))
            ?.let { add(it, PlayerBadgeKind.QUALITY) }
        // A null or non-positive size gives no size badge.
        facts.sizeBytes?.takeIf { it > 0 }?.let { add(SourceMetadata.sizeLabel(it), PlayerBadgeKind.SIZE) }
        source(trustedName)?.let { add(it, PlayerBadgeKind.SOURCE) }
        codec(facts, trustedName)?.let { add(it, PlayerBadgeKind.CODEC) }
        // The DV badge is added beside the codec badge, not in place of it; video/dolby-vision
        // with codecs "dvh1..." gives both "HEVC" and "DV".
        dolbyVision(facts, trustedName).takeIf { it }?.let { add("DV", PlayerBadgeKind.DOLBY_VISION) }
        hdr(facts, trustedName)?.let { add(it, PlayerBadgeKind.HDR) }
        audio(facts, trustedName).forEach { add(it, PlayerBadgeKind.AUDIO) }
        channels(facts, trustedName)?.let { add(it, PlayerBadgeKind.CHANNELS) }
    }

    /**
     * The first matching branch wins, so REMUX is tested before Blu-ray: "BluRay.Remux" gives
     * "REMUX".
     */
    private fun source(name: String): String? = when {
        name.has("(?:BD[ ._-]?)?REMUX") -> "REMUX"
        name.has("BLU[ ._-]?RAY|BDRIP|BRRIP") -> "BLU-RAY"
        name.has("WEB[ ._-]?DL") -> "WEB-DL"
        name.has("WEB[ ._-]?RIP") -> "WEBRIP"
        name.has("HDTV") -> "HDTV"
        name.has("DVD[ ._-]?RIP|DVD") -> "DVD"
        else -> null
    }

    /**
     * A known video MIME decides the codec and the name is not consulted. For Dolby Vision the
     * codecs prefix picks the base layer: "dav1" gives AV1, "dva" gives H.264, and anything else,
     * including null, gives HEVC.
     */
    private fun codec(facts: PlayerMediaFacts, name: String): String? = when (facts.videoMime) {
        MimeTypes.VIDEO_H264 -> "H.264"
        MimeTypes.VIDEO_H265 -> "HEVC"
        MimeTypes.VIDEO_AV1 -> "AV1"
        MimeTypes.VIDEO_VP9 -> "VP9"
        MimeTypes.VIDEO_DOLBY_VISION -> when {
            facts.videoCodecs?.startsWith("dav1") == true -> "AV1"
            facts.videoCodecs?.startsWith("dva") == true -> "H.264"
            else -> "HEVC"
        }
        else -> when {
            name.has("AV1") -> "AV1"
            // Matches "x265", "H.265" and "h265" alike, since has ignores case.
            name.has("HEVC|[HX][ ._-]?265") -> "HEVC"
            name.has("AVC|[HX][ ._-]?264") -> "H.264"
            else -> null
        }
    }

    private fun dolbyVision(facts: PlayerMediaFacts, name: String): Boolean =
        facts.videoMime == MimeTypes.VIDEO_DOLBY_VISION ||
            facts.videoCodecs?.startsWith("dvh") == true ||
            facts.videoCodecs?.startsWith("dva") == true ||
            facts.videoCodecs?.startsWith("dav1") == true ||
            name.has("DV|DOVI|DOLBY[ ._-]*VISION")

    /**
     * HDR10+ is taken only from the name and is tested first, so a name with "HDR10+" and an
     * ST2084 transfer gives "HDR10+" rather than "HDR10". An HLG transfer gives "HLG" even when
     * the name says "HDR10".
     */
    private fun hdr(facts: PlayerMediaFacts, name: String): String? = when {
        name.has("HDR10\\+|HDR10[ ._-]?PLUS") -> "HDR10+"
        facts.colorTransfer == C.COLOR_TRANSFER_HLG || name.has("HLG") -> "HLG"
        facts.colorTransfer == C.COLOR_TRANSFER_ST2084 || name.has("HDR10") -> "HDR10"
        name.has("HDR") -> "HDR"
        else -> null
    }

    /**
     * Returns up to two labels, with ATMOS placed before the codec. E-AC-3 JOC always adds ATMOS,
     * while plain E-AC-3 and TrueHD add it only when the name says ATMOS.
     */
    private fun audio(facts: PlayerMediaFacts, name: String): List<String> = when (facts.audioMime) {
        MimeTypes.AUDIO_E_AC3_JOC -> listOf("ATMOS", "DD+")
        MimeTypes.AUDIO_E_AC3 -> listOfNotNull(if (name.has("ATMOS")) "ATMOS" else null, "DD+")
        MimeTypes.AUDIO_TRUEHD -> listOfNotNull(if (name.has("ATMOS")) "ATMOS" else null, "TRUEHD")
        MimeTypes.AUDIO_AC3 -> listOf("DD")
        MimeTypes.AUDIO_AAC -> listOf("AAC")
        MimeTypes.AUDIO_FLAC -> listOf("FLAC")
        MimeTypes.AUDIO_OPUS -> listOf("OPUS")
        MimeTypes.AUDIO_DTS_X -> listOf("DTS:X")
        MimeTypes.AUDIO_DTS_HD ->
            listOf(if (name.has("MA|DTS[ ._-]?HD[ ._-]?MA")) "DTS-HD MA" else "DTS-HD")
        MimeTypes.AUDIO_DTS_EXPRESS -> listOf("DTS")
        MimeTypes.AUDIO_DTS -> listOf("DTS")
        else -> when {
            name.has("TRUE[ ._-]?HD") -> listOfNotNull(if (name.has("ATMOS")) "ATMOS" else null, "TRUEHD")
            name.has("DDP|DD\\+|E[ ._-]?AC[ ._-]?3") ->
                listOfNotNull(if (name.has("ATMOS")) "ATMOS" else null, "DD+")
            name.has("DTS[ ._-]?X") -> listOf("DTS:X")
            name.has("DTS[ ._-]?HD[ ._-]?MA") -> listOf("DTS-HD MA")
            name.has("DTS[ ._-]?HD") -> listOf("DTS-HD")
            name.has("DTS") -> listOf("DTS")
            name.has("ATMOS") -> listOf("ATMOS")
            name.has("DD|AC[ ._-]?3|DOLBY[ ._-]?DIGITAL") -> listOf("DD")
            name.has("AAC") -> listOf("AAC")
            else -> emptyList()
        }
    }

    /**
     * Player counts of 8 or more give 7.1, 6 or 7 give 5.1, and 2 gives 2.0. Counts of 0, 1, 3, 4
     * or 5 fall through to the name, where "DDP5.1" gives 5.1.
     */
    private fun channels(facts: PlayerMediaFacts, name: String): String? = when {
        facts.channels >= 8 -> "7.1"
        facts.channels in 6..7 -> "5.1"
        facts.channels == 2 -> "2.0"
        name.has("7[ .]1") -> "7.1"
        name.has("5[ .]1") -> "5.1"
        else -> null
    }

    /**
     * Either dimension can lift the tier, so 3840x1600 is "4K" through its width. Only both being
     * zero returns null, which lets the caller fall back to the name. The last two tiers look at
     * height alone: 720x576 gives 576p.
     */
    fun quality(width: Int, height: Int): String? = when {
        width <= 0 && height <= 0 -> null
        width >= 6_000 || height >= 3_400 -> "8K"
        width >= 3_200 || height >= 2_000 -> "4K"
        width >= 2_200 || height >= 1_300 -> "1440p"
        width >= 1_800 || height >= 1_000 -> "1080p"
        width >= 1_200 || height >= 700 -> "720p"
        height >= 560 -> "576p"
        else -> "480p"
    }

    /**
     * Builds the PlayerBadge so each call in from stays short. It differs from
     * MutableList.add(element) by taking two parameters.
     */
    private fun MutableList<PlayerBadge>.add(text: String, kind: PlayerBadgeKind) {
        add(PlayerBadge(text, kind))
    }

    /**
     * Matches case-insensitively and only when the pattern is not touching a letter or digit, so
     * "DV" in "DVD" or "DTS" inside a longer word does not count; a channel count such as "5.1"
     * may touch a letter, so "DDP5.1" holds both "DDP" and "5.1". The pattern is compiled on every
     * call.
     */
    private fun String.has(pattern: String): Boolean =
        Regex("""(?i)(?:(?<![a-z0-9])|(?<=[a-z])(?=\d[ .]\d))(?:$pattern)(?:(?![a-z0-9])|(?=\d[ .]\d))""").containsMatchIn(this)
}
