package dev.pov.tv.data

/**
 * One stream a source provider offers: a torrent (infoHash, optional fileIndex) or a direct link
 * with its request headers. cached and services tell which debrid services hold the torrent;
 * downloadService is the account a download should start on.
 */
data class SourceItem(
    val title: String,
    val provider: String,
    val infoHash: String = "",
    val fileIndex: Int? = null,
    val directUrl: String = "",
    val detail: String = "",
    val sizeBytes: Long? = null,
    val qualityHeight: Int? = null,
    val headers: Map<String, String> = emptyMap(),
    val cached: Boolean = false,
    val services: List<String> = emptyList(),
    val downloadService: String? = null,
)
