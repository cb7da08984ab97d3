package dev.pov.tv

import dev.pov.tv.data.EpisodeData
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

object EpisodePresentation {
    fun seasons(episodes: List<EpisodeData>): List<Int> =
        episodes.map { it.season }.distinct().sortedWith(compareBy<Int> { it == 0 }.thenBy { it })

    /** Keep the preferred season while it exists; otherwise fall back to the first. */
    fun selectedSeason(episodes: List<EpisodeData>, preferred: Int?): Int? =
        preferred?.takeIf { it in seasons(episodes) } ?: seasons(episodes).firstOrNull()

    /** Unparsable dates count as not in the future. */
    fun future(released: String, now: Instant = Instant.now()): Boolean = try {
        Instant.parse(released).isAfter(now)
    } catch (e: Exception) {
        try {
            // Falls back to a plain yyyy-MM-dd prefix, read as midnight UTC on that day.
            val date = LocalDate.parse(released.take(10))
            date.atStartOfDay().toInstant(ZoneOffset.UTC).isAfter(now)
        } catch (e: Exception) { false }
    }
}
