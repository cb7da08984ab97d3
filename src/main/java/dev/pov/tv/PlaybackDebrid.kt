package dev.pov.tv

import dev.pov.tv.data.DebridServices

/** The debrid service a playback came through, as saved in an Intent or a restored state. */
internal object PlaybackDebrid {
    /** A known debrid id (DebridServices.IDS) as is; anything else, blank or unknown, is null. */
    fun normalize(value: String?): String? = value?.takeIf { it in DebridServices.IDS }
}
