/*
 * Learns the full media size from the HTTP response headers of the first transfer that opens the
 * playing URL, and stores it on the session. The total after the slash in Content-Range is
 * preferred, with Content-Length as the fallback, and sizes below MIN_SERVER_SIZE are ignored. The
 * write is posted to the session handler and rechecked there, so a size for a URL that is no
 * longer playing, or one arriving after a size was already set, is dropped.
 */
package dev.pov.tv

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener

internal class MediaSizeTransferListener(private val playing: String) : TransferListener {
    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        if (InAppPlaybackSession.mediaSize != null || dataSpec.uri.toString() != playing) return
        val headers = (source as? HttpDataSource)?.responseHeaders ?: return
        // Example: "bytes 0-999/52428800" gives 52428800, while a total of "*" or a missing header
        // gives null.
        val contentRange = headers.header("Content-Range")?.substringAfterLast('/')?.trim()?.toLongOrNull()
        // Content-Length is only the full size when the request starts at the beginning.
        val contentLength = headers.header("Content-Length")?.trim()?.toLongOrNull()?.takeIf {
            dataSpec.position == 0L
        }
        val videoSize = contentRange ?: contentLength ?: return
        if (videoSize < InAppPlaybackSession.MIN_SERVER_SIZE) return
        InAppPlaybackSession.handler.post {
            if (InAppPlaybackSession.sourceUrl == playing && InAppPlaybackSession.mediaSize == null) {
                InAppPlaybackSession.mediaSize = videoSize
                InAppPlaybackSession.notifyChanged()
            }
        }
    }

    private fun Map<String, List<String>>.header(name: String): String? =
        entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) = Unit
    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
}
