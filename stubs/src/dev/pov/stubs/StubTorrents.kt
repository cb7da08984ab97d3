// Stand-in data: the torrents that the stand-in source add-on lists and the stand-in debrid
// services hold, made from StubData's titles. Per movie a 2160p release, a 1080p release with an
// extended cut and a sample file, and a 720p one; per series season a pack of its aired episodes and per aired episode
// a 720p release. Each torrent names the services that start with it in cache; every file plays
// as the media host's sample clip, except an x265 or HEVC file (the 2160p release), which gets the
// HEVC clip that the TV can't decode.
package dev.pov.stubs

import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap

data class StubFile(val name: String, val size: Long)

data class StubTorrent(
    val hash: String,
    val name: String,
    val files: List<StubFile>,
    val cachedOn: Set<String>,
    val imdbId: String,
    val season: Int = 0,
    val episode: Int = 0,
)

object StubTorrents {
    private val everywhere = setOf("torbox", "offcloud", "realdebrid", "alldebrid", "premiumize", "debridlink")

    val all: List<StubTorrent> by lazy { StubData.titles.flatMap(::releases) }

    fun find(hash: String): StubTorrent? = all.find { it.hash.equals(hash, ignoreCase = true) }

    /** A service's cache as it starts: the hashes it holds; transfers that finish add theirs. */
    fun cachedOn(service: String): MutableSet<String> =
        ConcurrentHashMap.newKeySet<String>().apply { addAll(all.filter { service in it.cachedOn }.map { it.hash }) }

    /** The info hash of a magnet link (or of a bare hash), lower case, or "". */
    fun hashOf(magnet: String): String =
        Regex("(?:btih:|^)([A-Fa-f0-9]{40})").find(magnet)?.groupValues?.get(1)?.lowercase().orEmpty()

    /** Where a service sends the player for a file: the media host's clip (HEVC for an x265 or HEVC file), tagged with its origin. */
    fun link(service: String, item: String, file: Int, name: String) =
        "https://media.pov.test/${if (Regex("x265|hevc", RegexOption.IGNORE_CASE).containsMatchIn(name)) "hevc" else "sample"}.mp4" +
            "?from=$service&item=$item&file=$file"

    /** "The Copperleaf Affair" -> "The.Copperleaf.Affair", the way release names spell titles. */
    fun dotted(name: String) = name.replace(Regex("[^A-Za-z0-9]+"), ".").trim('.')

    private fun releases(title: StubTitle): List<StubTorrent> {
        val base = dotted(title.name)
        if (title.type == "movie") {
            val name = "$base.${title.year}"
            return listOf(
                torrent("$name.2160p.WEB-DL.DDP5.1.HDR.x265", listOf(StubFile("$name.2160p.WEB-DL.DDP5.1.HDR.x265.mkv", 14_800_000_000)), everywhere, title),
                torrent("$name.1080p.BluRay.MULTI.x264", listOf(
                    StubFile("$name.1080p.BluRay.MULTI.x264.mkv", 8_400_000_000),
                    StubFile("$name.Extended.Cut.1080p.BluRay.MULTI.x264.mkv", 9_100_000_000),
                    StubFile("Sample/$name.sample.mkv", 40_000_000),
                ), setOf("torbox", "offcloud", "realdebrid"), title),
                torrent("$name.720p.WEBRip.ITA.ENG", listOf(StubFile("$name.720p.WEBRip.ITA.ENG.mp4", 1_900_000_000)), emptySet(), title),
            )
        }
        val today = LocalDate.now(ZoneOffset.UTC)
        return title.episodes.filter { !it.released.isAfter(today) }.groupBy { it.season }.flatMap { (season, episodes) ->
            val pack = "$base.S%02d.1080p.WEB-DL".format(season)
            listOf(torrent(pack, episodes.map { StubFile("$base.S%02dE%02d.1080p.WEB-DL.mkv".format(season, it.episode), 2_100_000_000) },
                setOf("torbox", "offcloud", "premiumize", "alldebrid"), title, season)) +
                episodes.map {
                    val name = "$base.S%02dE%02d.720p.HDTV".format(season, it.episode)
                    torrent(name, listOf(StubFile("$name.mkv", 900_000_000)), setOf("torbox", "realdebrid", "debridlink"), title, season, it.episode)
                }
        }
    }

    private fun torrent(name: String, files: List<StubFile>, cachedOn: Set<String>, title: StubTitle, season: Int = 0, episode: Int = 0) =
        StubTorrent(sha1(name), name, files, cachedOn, title.imdbId, season, episode)

    /**
     * A real info hash is the SHA-1 of the torrent's bencoded info dictionary. Here it is the
     * SHA-1 of the release name, so the same name always gives the same hash.
     */
    private fun sha1(text: String) = MessageDigest.getInstance("SHA-1").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }
}
