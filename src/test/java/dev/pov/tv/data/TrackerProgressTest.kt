package dev.pov.tv.data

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
        val tracker = WeTrakrApi(WeTrakrStore(store)) { url, _, _, body -> sent += url to body; "{}" }
        val account = tracker.accountRevision()
        val scrobble = tracker.scrobbleRevision()
        assertTrue(tracker.progressForAccount(episode, 42.0, "pause", account, scrobble))
        assertEquals("https://api.trakt.tv/scrobble/pause", sent.single().first)
        assertEquals(2, sent.single().second!!.getJSONObject("episode").getInt("number"))

        tracker.setScrobblingEnabled(false)
        tracker.setScrobblingEnabled(true)
        assertFalse(tracker.progressForAccount(episode, 50.0, "pause", account, scrobble))
        store.put("wetrakr.access_token", "token-b")
        assertFalse(tracker.progressForAccount(episode, 50.0, "pause", account, tracker.scrobbleRevision()))
        assertEquals(1, sent.size)
    }

    private class WeTrakrStore(private val store: SecureStore) : WeTrakrCredentials {
        override fun get(key: String) = store.get(key)
        override fun put(values: Map<String, String>) = store.putAll(values)
    }
}
