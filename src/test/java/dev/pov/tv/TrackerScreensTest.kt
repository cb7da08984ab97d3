/*
 * Exercises tracker sign-in and sync through the UI. Simkl and WeTrakr are connected from Settings
 * with device codes, a played title scrobbles and later resumes from the tracker's percent, and
 * watchlist, watched marks and lists show on the title page and Home. A final test checks when
 * watched marks are fetched again. The local server acts as the tracker; the helpers sign in by
 * calling its verification address with the shown code and a user name, as a phone would.
 * InAppPlaybackSession is process-wide, so each test clears its application before it runs and
 * stops the session after.
 */
package dev.pov.tv

import android.app.AlertDialog
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import dev.pov.stubs.Tv
import dev.pov.tv.data.MediaItemData
import dev.pov.tv.data.Net
import dev.pov.tv.data.PlaybackIdentity
import dev.pov.tv.data.SecureStore
import dev.pov.tv.data.SimklApi
import dev.pov.tv.data.WeTrakrApi
import dev.pov.tv.data.WeTrakrCredentials
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = [dev.pov.stubs.TvSurfaceView::class])
class TrackerScreensTest {
    private val movie = PlaybackIdentity("tt0900101", "movie", "Orbit of Small Things")
    private val episode = PlaybackIdentity("tt0900201", "series", "Lowtide County", 1, 1)

    // The session outlives a test's Application; each test starts it on its own.
    @Before
    fun freshSession() { InAppPlaybackSession.application = null }

    @After
    fun stopSession() = InAppPlaybackSession.stop()

    // Plays the phone: the address the dialog shows, opened with its code, signs [user] in.
    private fun approveShown(user: String) {
        // Waits until a shown dialog's joined text contains an https address.
        val shown = await { shownDialog()?.let { texts(it.window!!.decorView).joinToString(" ") }?.takeIf { "https://" in it } }
        // Takes the first https address and the last word of 6–8 capitals or digits as the code,
        // then calls the address with that code and the user.
        Net.raw(Regex("https://\\S+").find(shown)!!.value + "?code=" + Regex("\\b[A-Z0-9]{6,8}\\b").findAll(shown).last().value + "&user=$user")
    }

    /**
     * Signs in through the device flow without the UI and returns the API object via apply; check
     * fails the test if polling does not succeed.
     */
    private fun MainActivity.signedIn(user: String) = WeTrakrApi(SecureStore(this)).apply {
        setClient("client", "secret")
        val auth = startDeviceAuth()
        Net.raw("${auth.verificationUrl}?code=${auth.userCode}&user=$user")
        check(pollDeviceAuth(auth))
    }

    // Picks the tracker [choice] in Settings and opens its sign-in's Set Client ID.
    private fun MainActivity.setClientOf(choice: Int) {
        // choice is the index on the service sheet; the neutral button only counts once it is
        // shown.
        tagged("tracker:service")!!.performClick()
        await { shownDialog() }.window!!.decorView.findViewWithTag<Button>("pov_sheet_choice_$choice").performClick()
        tagged("tracker:account")!!.performClick()
        await { (shownDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_NEUTRAL)?.takeIf { it.isShown } }.performClick()
    }

    private fun MainActivity.text(tag: String) = (await { tagged(tag) } as TextView).text.toString()

    private fun menu(card: View, choice: String) {
        // The card needs focus first, because MENU goes to the focused card; the first sheet
        // choice must carry the expected label before it is clicked.
        card.requestFocus()
        card.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        val sheet = await { shownDialog() }.window!!.decorView.findViewWithTag<Button>("pov_sheet_choice_0")
        assertTrue(choice in sheet.text)
        sheet.performClick()
    }

    @Test
    fun eachTrackerConnectsFromSettings() {
        val activity = launchOnStandIn()
        val store = SecureStore(activity)
        activity.show("Settings")
        // Simkl: no client ID yet, so the dialog asks for one, then shows its code.
        activity.setClientOf(1)
        answer("simkl-client")
        approveShown("simkl-user")
        // The scrobbling toggle only appears once the account is connected.
        await { activity.tagged("tracker:scrobbling") }
        assertTrue(SimklApi(store).connected() && SimklApi(store).clientId == "simkl-client")
        assertTrue("Simkl · Connected. Home shows its rows; what you play is reported to it." in texts(activity.body))

        // WeTrakr asks for its app's client ID and secret.
        activity.setClientOf(0)
        answer("wetrakr-client")
        answer("wetrakr-secret")
        approveShown("wetrakr-user")
        val tracker = WeTrakrApi(store)
        // Scrobbling is on right after sign-in; a click turns it off, and a click on the account
        // disconnects it.
        assertEquals("Scrobbling: On", activity.text("tracker:scrobbling"))
        activity.tagged("tracker:scrobbling")!!.performClick()
        assertFalse(tracker.scrobblingEnabled())
        activity.tagged("tracker:account")!!.performClick()
        assertFalse(tracker.connected())
        assertEquals("Connect", activity.text("tracker:account"))
    }

    @Test
    fun aPlayedTitleScrobblesAndContinuesFromTheTrackersPercent() {
        val main = launchOnStandIn()
        // The user "player" signs in before playback, so the play reports go to that account.
        val tracker = main.signedIn("player")
        Tv.decoders()
        // The extras are the ones the sources page sends for a direct link.
        val screen = Robolectric.buildActivity(PlayerActivity::class.java, Intent(main, PlayerActivity::class.java)
            .putExtra("url", "https://media.pov.test/sample.mp4").putExtra("key", movie.imdbId).putExtra("title", movie.title)
            .putExtra("playback_account", "direct").putExtra("identity", movie.toJson().toString())).setup()
        val player = InAppPlaybackSession.playerOrNull!!
        // Waits until playback passes 1 s, so there is progress to report when it pauses.
        await { player.takeIf { it.isPlaying && it.currentPosition > 1_000 } }
        player.pause()
        // The percent the tracker now holds for the movie, read back from its continue-watching
        // list.
        val percent = await { tracker.continueWatching().firstOrNull()?.takeIf { it.first == movie }?.second }
        screen.get().finish()
        // The screen is taken through pause, stop and destroy in lifecycle order.
        screen.pause().stop().destroy()
        // Another device left an episode half way: only the tracker knows it.
        tracker.progressForAccount(episode, 40.0, "pause", tracker.accountRevision())

        main.show("Home")
        await { main.tagged("card:Continue Watching:series:tt0900201") }
        // The movie plays from the tracker's percent: its history is under 30 s, too short to resume.
        main.tagged("card:Continue Watching:movie:tt0900101")!!.performClick()
        await { main.tagged("details:sources") }!!.performClick()
        await { main.tagged("last-link") }!!.performClick()
        val intent = await { shadowOf(main).nextStartedActivity }
        // The start carries the tracker's percent and a zero millisecond resume.
        assertEquals(percent, intent.getDoubleExtra("resume_percent", 0.0), 0.001)
        assertEquals(0L, intent.getLongExtra("resume", -1))

        // MENU hides the episode here and on the tracker.
        main.show("Home")
        // The hide action is the first choice on the card's MENU sheet.
        menu(await { main.tagged("card:Continue Watching:series:tt0900201") }, "Hide from Continue Watching")
        await { tracker.continueWatching().takeIf { list -> list.none { it.first == episode } } }
        // Once the tracker drops the episode, Home no longer shows its card.
        assertEquals(null, main.tagged("card:Continue Watching:series:tt0900201"))
    }

    @Test
    fun watchlistListsAndWatchedMarksFollowTheTracker() {
        val main = launchOnStandIn()
        val tracker = main.signedIn("lists")
        // Episode 1x1 is marked watched on the tracker before any page opens.
        tracker.markWatched(episode)
        main.openDetails(MediaItemData(movie.imdbId, "movie", movie.title))
        assertEquals("Add to Watchlist", main.text("details:watchlist"))
        main.tagged("details:watchlist")!!.performClick()
        // The label flips once the tracker accepts the add.
        await { (main.tagged("details:watchlist") as TextView).text.takeIf { it == "Remove from Watchlist" } }
        main.tagged("details:watched")!!.performClick()
        await { texts(main.body).find { "✓ Watched" in it } }
        main.openDetails(MediaItemData(episode.imdbId, "series", episode.title))
        // The first text of the episode row ends in the mark only for the episode marked on the
        // tracker.
        assertTrue(texts(await { main.tagged("episode:1:1") }).first().endsWith("✓ Watched"))
        assertFalse(texts(main.tagged("episode:1:2")!!).first().endsWith("✓ Watched"))

        // Home: the watchlist, Up Next, the account's list (MENU removes a title) and a liked list's every title.
        main.show("Home")
        await { main.tagged("card:Watchlist · Movies:movie:tt0900101") }
        await { main.tagged("card:Up Next:series:tt0900201") }
        // The account's list is expected to be its only one, hence single() below.
        menu(await { main.tagged("card:Weekend Picks:movie:tt0900101") }, "Remove from Weekend Picks")
        // Waits until the list's shelf is still there but the removed card is gone.
        await { main.tagged("shelf:Weekend Picks")?.takeIf { main.tagged("card:Weekend Picks:movie:tt0900101") == null } }
        assertFalse(tracker.listItems(tracker.lists().single().first).any { it.imdbId == movie.imdbId })
        val liked = tracker.likedLists().last().first
        main.tagged("all:tracker:liked:$liked")!!.performClick()
        // Grid rows are the body's children tagged "media-grid-row"; their children together must
        // equal the liked list's size.
        val rows = await { (0 until main.body.childCount).map(main.body::getChildAt).filter { it.tag == "media-grid-row" }.takeIf { it.isNotEmpty() } }
        assertEquals(tracker.likedListItems(liked).size, rows.sumOf { (it as ViewGroup).childCount })
    }

    @Test
    fun watchedMarksAreReadAgainOnlyWhenTheStampOrTheAccountChanges() {
        // Credentials live in this map, so the test can change the account by changing the token.
        val slots = mutableMapOf("wetrakr.access_token" to "token")
        var watchedAt = "t1"
        var reads = 0
        // last_activities returns watchedAt as the stamp; each read of watched/movies is counted.
        val tracker = WeTrakrApi(object : WeTrakrCredentials {
            override fun get(key: String) = slots[key].orEmpty()
            override fun put(values: Map<String, String>) = slots.putAll(values)
        }) { url, _, _, _ ->
            when {
                "last_activities" in url -> """{"all":"$watchedAt","movies":{"watched_at":"$watchedAt"}}"""
                "watched/movies" in url -> "[{\"movie\":{\"title\":\"Orbit\",\"ids\":{\"imdb\":\"tt0900101\"}}}]".also { reads++ }
                else -> "[]"
            }
        }
        val app = RuntimeEnvironment.getApplication()
        // With the stamp and token unchanged, the second call is served without reading
        // watched/movies again.
        repeat(2) { assertTrue(app.watchedState(tracker).movie(movie.imdbId)) }
        assertEquals(1, reads)
        watchedAt = "t2"
        app.watchedState(tracker)
        slots["wetrakr.access_token"] = "another account"
        app.watchedState(tracker)
        // A new stamp causes one read and a new token another, three in all.
        assertEquals(3, reads)
    }
}
