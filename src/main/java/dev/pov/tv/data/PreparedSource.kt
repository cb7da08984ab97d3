package dev.pov.tv.data

// A torrent resolved into playable form.
sealed interface PreparedSource {
    /**
     * Every variant carries a playback identity, so callers can read it without matching on the
     * variant.
     */
    val identity: PlaybackIdentity

    // Video files of a cloud folder. [resolvedUrls] maps file ids to URLs that are already
    // resolved, [accountTag] identifies the account the files belong to, and
    // [automaticFile] is the only file when there is exactly one.
    data class Files(
        val folder: CloudFolder,
        val files: List<CloudFile>,
        override val identity: PlaybackIdentity,
        val preferredFileId: Long?,
        val resolvedUrls: Map<Long, String> = emptyMap(),
        val accountTag: String? = null,
        val sourceInfoHash: String? = null,
    ) : PreparedSource {
        /**
         * Null when the list is empty or holds more than one file, so a chooser is needed unless
         * one file exists.
         */
        val automaticFile: CloudFile? get() = files.singleOrNull()
    }

    /**
     * A URL played as is; headers default to none and go with each request.
     */
    data class Direct(
        val url: String,
        override val identity: PlaybackIdentity,
        val headers: Map<String, String> = emptyMap(),
    ) : PreparedSource

    // Files served through a link debrid [service].
    data class Links(
        val service: String,
        val files: List<DebridFile>,
        override val identity: PlaybackIdentity,
        val preferredFileId: Long?,
        val accountTag: String,
    ) : PreparedSource

    // Files of an Offcloud request.
    data class OffcloudFiles(
        val requestId: String?,
        val files: List<OffcloudFile>,
        override val identity: PlaybackIdentity,
        val preferredFileId: Long?,
        val accountTag: String,
    ) : PreparedSource
}
