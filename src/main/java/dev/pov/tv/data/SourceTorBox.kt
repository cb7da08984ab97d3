/*
 * Declares the cloud calls used to resolve sources. prepareCached throws by default, so an
 * implementation must override it to support cached resolution.
 */
package dev.pov.tv.data

internal interface SourceTorBox {
    fun cached(hashes: List<String>): Set<String>
    fun addMagnet(hash: String): Long
    fun folder(kind: String, id: Long): CloudFolder
    fun streamUrl(kind: String, folderId: Long, fileId: Long): String

    fun prepareCached(
        source: SourceItem,
        identity: PlaybackIdentity,
    ): PreparedSource.Files = error("Cached TorBox resolution is unavailable.")
}
