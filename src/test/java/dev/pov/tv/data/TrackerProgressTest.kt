/*
 * Tests how WeTrakrApi ties playback progress to the account and scrobble revisions it was made
 * under. A report is sent only while both revisions still match, and a token refresh keeps the
 * account revision. replayOutbox sends the queued reports that still match, sends a finished one
 * to history, and keeps the queue when the service is offline. Each WeTrakrApi gets a lambda
 * transport that records the URLs and bodies in sent.
 */
package dev.pov.tv.data

import dev.pov.tv.PlaybackStore
import dev.pov.tv.replayOutbox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackerProgressTest {
    private val store = SecureStore(RuntimeEnvironment.getApplication())
    private val sent = mutableListOf<Pair<String, JSONObject?>>()
    private val episode = PlaybackIdentity("tt0900201", "series", "Lowtide County", 1, 2)

    @Test
    fun progressGoesOnlyToTheAccountAndScrobbleSettingItWasQueuedFor() {
        store.putAll(mapOf("wetrakr.client_id" to "client", "wetrakr.access_token" to "token-a"))
        // The transport records every call and answers with an empty object.
        val tracker = WeTrakrApi(WeTrakrStore(store)) { url, _, _, body -> sent += url to body; "{}" }
        val account = tracker.accountRevision()
        val scrobble = tracker.scrobbleRevision()
        // The report is sent as a pause scrobble, with the episode number 2 in its body.
        assertTrue(tracker.progressForAccount(episode, 42.0, "pause", account, scrobble))
        assertEquals("https://api.trakt.tv/scrobble/pause", sent.single().first)
        assertEquals(2, sent.single().second!!.getJSONObject("episode").getInt("number"))

        tracker.setScrobblingEnabled(false)
        // Turning scrobbling off and on changes the scrobble revision, so the revision read
        // earlier is refused.
        tracker.setScrobblingEnabled(true)
        assertFalse(tracker.progressForAccount(episode, 50.0, "pause", account, scrobble))
        store.put("wetrakr.access_token", "token-b")
        // A new token changes the account revision, so the old one is refused even with a fresh
        // scrobble revision.
        assertFalse(tracker.progressForAccount(episode, 50.0, "pause", account, tracker.scrobbleRevision()))
        // Only the first report reached the transport.
        assertEquals(1, sent.size)
    }

    @Test
    fun aRefreshedTokenKeepsTheAccountRevision() {
        // The stored account value is what accountRevision returns.
        store.putAll(mapOf("wetrakr.client_id" to "client", "wetrakr.access_token" to "old", "wetrakr.account" to "acct"))
        val tracker = WeTrakrApi(WeTrakrStore(store)) { url, _, headers, _ ->
            sent += url to null
            when {
                url.endsWith("/oauth/token") -> """{"access_token":"new","refresh_token":"r2"}"""
                // The first call with the old token gets 401, which triggers a refresh and then a
                // retry.
                headers["Authorization"] == "Bearer old" -> throw ApiException(401, "expired")
                else -> "{}"
            }
        }
        // Accepted with scrobble revision "0" and account "acct"; the calls below show the retry
        // after the refresh.
        assertTrue(tracker.progressForAccount(episode, 10.0, "pause", "acct", "0"))
        assertEquals(listOf("scrobble/pause", "oauth/token", "scrobble/pause"), sent.map { it.first.substringAfter("trakt.tv/") })
        // After the refresh, the account revision is unchanged.
        assertEquals("acct", tracker.accountRevision())
    }

    @Test
    fun theStartReplaysTheOutboxForTheCurrentAccountAndScrobbleSettingOnly() {
        store.putAll(mapOf("wetrakr.client_id" to "client", "wetrakr.access_token" to "token-a"))
        var offline = false
        val tracker = WeTrakrApi(WeTrakrStore(store)) { url, method, _, body ->
            if (offline) throw ApiException(0, "offline")
            sent += url.substringAfter("trakt.tv/") to body
            // GET reads the service's playback list, which has tt0900103 paused later than its
            // queued report.
            if (method == "GET") """[{"paused_at":"2030-01-01T00:00:00.000Z","movie":{"ids":{"imdb":"tt0900103"}}}]""" else "{}"
        }
        // The outbox is a PlaybackStore kept under WeTrakr's outbox key.
        val outbox = PlaybackStore(RuntimeEnvironment.getApplication(), Trackers.outboxKey(Trackers.WETRAKR))
        val account = tracker.accountRevision()
        fun movie(id: String) = PlaybackIdentity(id, "movie", "")
        outbox.queue(episode, 42.0, "pause", account, "2024-01-01T00:00:00Z", "0")
        outbox.queue(movie("tt0900101"), 90.0, "stop", account, "2024-01-01T00:00:00Z", "0")
        outbox.queue(movie("tt0900102"), 50.0, "pause", "another-account", scrobbleRevision = "0")
        outbox.queue(movie("tt0900103"), 30.0, "pause", account, "2024-01-01T00:00:00Z", "0") // older than the service's
        outbox.queue(movie("tt0900104"), 30.0, "pause", account, scrobbleRevision = "stale")
        replayOutbox(tracker, outbox)
        // The replay reads sync/playback first; the episode pause goes to scrobble/pause and the
        // 90 % stop to sync/history. The items for another account, the item older than the
        // service's and the one with a stale scrobble revision send no scrobble.
        assertEquals(listOf("sync/playback", "scrobble/pause", "sync/history", "sync/playback"), sent.map { it.first })
        // The history entry keeps the time the item was queued.
        assertEquals("2024-01-01T00:00:00Z", sent[2].second!!.getJSONArray("movies").getJSONObject(0).getString("watched_at"))
        // Skipped items are removed along with the sent ones.
        assertTrue(outbox.pending().isEmpty())

        offline = true
        outbox.queue(episode, 60.0, "pause", account, scrobbleRevision = "0")
        replayOutbox(tracker, outbox)
        // A replay that fails offline leaves the item queued.
        assertEquals(1, outbox.pending().size)
    }

    /**
     * Passes WeTrakr's credentials through to SecureStore.
     */
    private class WeTrakrStore(private val store: SecureStore) : WeTrakrCredentials {
        override fun get(key: String) = store.get(key)
        override fun put(values: Map<String, String>) = store.putAll(values)
    }
}
