/*
 * Runs the WeTrakr and Simkl tracker clients against StubServer under Robolectric. Each test first
 * signs in through the device-code flow in signIn, then writes progress, watched marks, watchlist
 * entries or list changes and reads them back through the same client. The trackers keep their
 * state in a SecureStore built on the Robolectric application. StubServer.start() runs inside
 * signIn, so it happens before any other tracker call.
 */
package dev.pov.tv.data

import dev.pov.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackerStandInTest {
    private val store = SecureStore(RuntimeEnvironment.getApplication())
    private val movie = PlaybackIdentity("tt0900101", "movie", "Orbit of Small Things")
    private val episode = PlaybackIdentity("tt0900201", "series", "Lowtide County", 1, 1)

    // Plays the phone: the verification page opened with the code on screen approves it.
    private fun signIn(tracker: Tracker) {
        StubServer.start()
        val auth = tracker.startDeviceAuth()
        // A poll made before the verification URL is fetched must return false. This shows the
        // flow is not approved until that request is made.
        assertFalse(tracker.pollDeviceAuth(auth))
        Net.raw("${auth.verificationUrl}?code=${auth.userCode}")
        assertTrue(tracker.pollDeviceAuth(auth))
    }

    @Test
    fun weTrakrSignsInScrobblesAndReadsItsRowsBack() {
        val tracker = WeTrakrApi(store).apply { setClient("client", "secret") }
        signIn(tracker)
        // Writes 40.0 under the revision just read from the client, so the write is expected to
        // succeed. The next line expects exactly that one row back with the same value.
        assertTrue(tracker.progressForAccount(movie, 40.0, "pause", tracker.accountRevision()))
        assertEquals(listOf(movie to 40.0), tracker.continueWatching())
        tracker.removeContinueWatching(movie)
        tracker.allowPlayback(movie)
        assertTrue(tracker.continueWatching().isEmpty())
        tracker.markWatched(episode)
        assertTrue(tracker.watched().episode("tt0900201", 1, 1))
        // After S1E1 is marked watched, the only expected next episode is S1E2 of the same series,
        // built by copying the identity with episode = 2.
        assertEquals(listOf(episode.copy(episode = 2)), tracker.nextEpisodes())
        val (list, name) = tracker.lists().single()
        assertEquals("Weekend Picks", name)
        tracker.removeListItem(list, movie)
        assertFalse(tracker.listItems(list).any { it.imdbId == movie.imdbId })
        // Compares names only, and in this exact order.
        assertEquals(listOf("Crime Nights", "Top Rated"), tracker.likedLists().map { it.second })
    }

    @Test
    fun simklSignsInScrobblesAndReadsItsLibraryBack() {
        val tracker = SimklApi(store).apply { setClient("client") }
        signIn(tracker)
        assertTrue(tracker.progressForAccount(episode, 25.0, "pause", tracker.accountRevision()))
        assertEquals(listOf(episode to 25.0), tracker.continueWatching())
        tracker.setWatchlist(movie, add = true)
        assertEquals(listOf(movie.imdbId), tracker.watchlist("movie").map { it.imdbId })
        // The stamp is read before markWatched, so the next assertion can require that marking an
        // episode changes it.
        val stamp = tracker.watchedStamp()
        tracker.markWatched(episode)
        assertTrue(stamp != tracker.watchedStamp() && tracker.watched().episode("tt0900201", 1, 1))
        assertEquals(listOf(episode.copy(episode = 2)), tracker.nextEpisodes())
    }
}
