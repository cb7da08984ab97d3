// Stand-in for a video file host (media.pov.test): serves the small test clips in stubs/media
// (/sample.mp4, H.264/AAC; /hevc.mp4, which the TV can't decode) with byte ranges, the way players
// seek and probe a direct link.
package dev.pov.stubs

import java.util.concurrent.ConcurrentHashMap

object Media : StubService {
    private val mediaPath = Regex("/([A-Za-z0-9_-]+)\\.mp4")
    private val byteRange = Regex("bytes=(\\d*)-(\\d*)")
    private val files = ConcurrentHashMap<String, ByteArray>()

    override fun handle(request: StubRequest): StubResponse? {
        val name = mediaPath.matchEntire(request.path)?.groupValues?.get(1) ?: return null
        val video = StubServer.file("stubs/media/$name.mp4").takeIf { it.isFile } ?: return null
        val bytes = files.getOrPut(name) { video.readBytes() }
        val size = bytes.size.toLong()
        val headers = mapOf("Accept-Ranges" to "bytes")
        // A missing, malformed or multi-part Range is ignored: the whole file, 200.
        val range = request.header("Range")?.let { byteRange.matchEntire(it.trim()) }
            ?: return StubResponse(200, bytes, "video/mp4", headers)
        val (first, last) = range.destructured
        val start: Long
        val end: Long
        if (first.isEmpty()) {
            // bytes=-N: the last N bytes.
            val suffix = last.toLongOrNull() ?: 0
            start = (size - suffix).coerceAtLeast(0)
            end = if (suffix > 0) size - 1 else -1
        } else {
            start = first.toLongOrNull() ?: Long.MAX_VALUE
            end = minOf(last.toLongOrNull() ?: (size - 1), size - 1)
        }
        if (start >= size || end < start) {
            return StubResponse(416, type = "video/mp4", headers = headers + ("Content-Range" to "bytes */$size"))
        }
        return StubResponse(
            206, bytes.copyOfRange(start.toInt(), end.toInt() + 1), "video/mp4",
            headers + ("Content-Range" to "bytes $start-$end/$size"),
        )
    }
}
