/*
 * Checks player-side rules against the local server that StubServer starts. Obrelio refuses a key
 * other than the expected one and maps a video position onto a preview tile by scaling it to the
 * source's length. A WebVTT cue list leaves gaps that have no tile. DpadSeekPreview grows its jump
 * with repeated steps and stops at both ends. The external subtitle search filters by language and
 * episode and ranks results by how well they match the file name.
 */
package dev.pov.tv

import dev.pov.stubs.StubServer
import dev.pov.tv.data.ExternalSubtitles
import dev.pov.tv.data.PlaybackIdentity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.obrelio.previews.android.Obrelio
import tv.obrelio.previews.android.ObrelioTrack
import tv.obrelio.previews.core.ObrelioContent
import tv.obrelio.previews.core.ObrelioTile
import tv.obrelio.previews.core.internal.CueLookupResult
import tv.obrelio.previews.core.internal.Vtt

@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    @Test
    fun obrelioChecksTheKeyAndScalesPlaybackToTheSourcesTiles() = runBlocking {
        StubServer.start()
        val obrelio = Obrelio.create("obrelio-test-key")
        // The stand-in's movie runs 121 minutes: a 121 s video shows a minute of it per second.
        val track = obrelio.loadTrack(ObrelioContent("tt0900101"), durationMs = 121_000)
        val sheet = "https://api.obrelio.tv/v1/sheets/tt0900101/"
        // With the scale of 60 the comment above implies, 1 s of video reads the movie at 60 s,
        // which lands on sheet 0 at x 160.
        assertEquals(ObrelioTile(sheet + "0.png", 160, 0, 160, 90), track.tileAt(1_000))
        // A position past the video's 121 s still yields a tile, here from sheet 4 at x 0, y 360.
        assertEquals(ObrelioTile(sheet + "4.png", 0, 360, 160, 90), track.tileAt(500_000))
        // For the same series, the numbers 9, 9 give an empty track rather than an exception,
        // while 1, 2 give tiles.
        assertTrue(obrelio.loadTrack(ObrelioContent("tt0900201", 9, 9), 1_000).isEmpty())
        assertFalse(obrelio.loadTrack(ObrelioContent("tt0900201", 1, 2), 1_000).isEmpty())
        // The inner runBlocking is needed because assertThrows takes a plain, non-suspending
        // lambda.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { Obrelio.create("another-key").loadTrack(ObrelioContent("tt0900101"), 1_000) }
        }
        // Makes the runBlocking block, and so the test method, return Unit instead of
        // assertThrows's result, since JUnit needs a void test method.
        Unit
    }

    @Test
    fun aPositionBetweenCuesHasNoTile() {
        // The cues arrive out of order and include an unparseable timing line and a cue with no
        // tile. Only the trailing #xywh fragment is cut from the URL, so the '#' inside "a#1.png"
        // stays part of the sheet URL.
        val cues = Vtt.parse(
            "WEBVTT\n\n00:10.000 --> 00:20.000\nhttps://s/b.png#xywh=1,0,2,2\n\n" +
                "00:00.000 --> 00:05.000\nhttps://s/a#1.png#xywh=0,0,2,2\n\nbroken --> \n\n00:30.000 --> 00:40.000\nnot a tile\n",
        )
        // A scale of 2.0 doubles a track position before the lookup, so 2,000 ms reads the cues at
        // 4,000 ms, inside the 0–5 s cue.
        val track = ObrelioTrack(CueLookupResult(cues, sourceDurationMs = 0, scale = 2.0), durationMs = 0)
        assertEquals("https://s/a#1.png", track.tileAt(2_000)?.sheetUrl)
        // 3,000 ms doubles to 6,000 ms, which falls between the end of the 0–5 s cue and the start
        // of the 10–20 s cue, so there is no tile.
        assertNull(track.tileAt(3_000))
        // 60,000 ms doubles to 120,000 ms, past every cue, and gives the 10–20 s cue's tile (x 1);
        // the 30–40 s cue had no tile to give.
        assertEquals(1, track.tileAt(60_000)?.x)
    }

    @Test
    fun seekPreviewStepsGrowWithDistanceAndStopAtTheEnds() {
        val preview = DpadSeekPreview()
        // With a position and duration of zero, begin refuses to start a preview.
        assertFalse(preview.begin(0, 0))
        preview.begin(5_000, 600_000)
        // Ten forward steps grow the jump, so the eleventh lands at 20,000 and one step back lands
        // only 1,000 lower.
        repeat(10) { preview.step(1) }
        assertEquals(20_000, preview.step(1))
        assertEquals(19_000, preview.step(-1))
        repeat(20) { preview.step(-1) }
        // Twenty steps back would go below zero, but the position is held at 0.
        assertEquals(0, preview.position)
        // The offset is taken from the 5,000 ms start, so position 0 shows as 5 s back, "-0:05".
        assertEquals("-0:05", DpadSeekPreview.offset(preview.offsetSeconds * 1_000))
        // A cancelled finish gives no position, and once finished, a plain finish also gives null.
        assertNull(preview.finish(cancelled = true))
        assertNull(preview.finish())
    }

    @Test
    fun onlineSubtitlesKeepTheLanguageAndEpisodeAndRankByTheFileName() {
        StubServer.start()
        val subtitles = ExternalSubtitles()
        val movie = PlaybackIdentity("tt0900101", "movie", "Orbit of Small Things")
        val file = "Orbit.of.Small.Things.2160p.BluRay.mkv"
        // Labels join the language name and the provider with " · "; with the accepted key,
        // Wyzie's match ranks above OpenSubtitles'.
        assertEquals(listOf("English · Wyzie", "English · OpenSubtitles"), subtitles.find(movie, "en", file, "wyzie-test-key").map { it.label })
        // A refused Wyzie key leaves OpenSubtitles' list.
        assertEquals(listOf("English · OpenSubtitles"), subtitles.find(movie, "en", file, "another-key").map { it.label })
        val episode = PlaybackIdentity("tt0900201", "series", "Lowtide County", 1, 1)
        // The series lookup with no file name and Spanish returns only Wyzie's entry.
        assertEquals(listOf("Spanish · Wyzie"), subtitles.find(episode, "es", "", "wyzie-test-key").map { it.label })
        // Called without a key, episode 2 in English finds nothing.
        assertTrue(subtitles.find(episode.copy(episode = 2), "en", "").isEmpty())
    }
}
