package dev.pov.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.test.platform.app.InstrumentationRegistry
import dev.pov.stubs.StubServer
import dev.pov.stubs.Tv
import dev.pov.stubs.TvSurfaceView
import dev.pov.tv.data.PlaybackIdentity
import dev.pov.tv.data.SecureStore
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = [TvSurfaceView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerActivityTest {
    private fun intent(url: String) = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
        .putExtra("url", url).putExtra("key", "tt0000001").putExtra("title", "Sample")

    private val player get() = InAppPlaybackSession.playerOrNull!!

    // The session outlives a test's Application; each test starts it on its own.
    @Before
    fun freshSession() { InAppPlaybackSession.application = null }

    @After
    fun stopSession() = InAppPlaybackSession.stop()

    // The stand-in's movie tt0900101 with the stand-in's video, as Sources would start it.
    private fun play(url: String = "https://media.pov.test/sample.mp4"): ActivityController<PlayerActivity> {
        StubServer.start()
        Tv.decoders()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent(url)
            .putExtra("media_name", "Orbit.of.Small.Things.1080p.WEB-DL.x264.mkv")
            .putExtra("identity", PlaybackIdentity("tt0900101", "movie", "Orbit of Small Things").toJson().toString())).setup()
    }

    private fun until(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    private fun press(activity: Activity, vararg codes: Int) = codes.forEach { code ->
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun sheetRow(tag: String): Button = ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag(tag)

    private fun <T : View> Activity.view(tag: String): T = window.decorView.findViewWithTag(tag)

    @Test
    fun launcherPreparesTheSession() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNotNull(InAppPlaybackSession.application)
    }

    @Test
    fun startsReusesAndStopsTheSession() {
        val first = Robolectric.buildActivity(PlayerActivity::class.java, intent("https://media.pov.test/sample.mp4")).setup()
        assertTrue(InAppPlaybackSession.hasActive())
        val player = InAppPlaybackSession.playerOrNull
        val reused = Robolectric.buildActivity(PlayerActivity::class.java, InAppPlaybackSession.currentIntent(first.get())).setup()
        assertSame(player, InAppPlaybackSession.playerOrNull)
        first.pause().stop().destroy()
        reused.get().finish()
        reused.pause().stop().destroy()
        assertFalse(InAppPlaybackSession.hasActive())
    }

    @Test
    fun aLinkThatIsNotWebClosesThePlayer() {
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent("file:///sdcard/a.mp4")).setup()
        assertTrue(controller.get().isFinishing)
        assertFalse(InAppPlaybackSession.hasActive())
    }

    @Test
    fun playsInTheViewWhileTheScreenIsVisible() {
        val screen = play()
        until("playback") { player.isPlaying }
        val start = player.currentPosition
        until("the position to move") { player.currentPosition >= start + 1_000 }
        val view = InAppPlaybackSession.targetView!!.get()!!
        assertSame(player, view.player)
        // Badges from the player's formats and from the file's name.
        assertNotNull(screen.get().view<View>("player-badge:H.264"))
        assertNotNull(screen.get().view<View>("player-badge:WEB-DL"))
        screen.pause().stop()
        assertNull(view.player)
        screen.restart().resume()
        until("the view to show the player again") { view.player === player }
        screen.get().finish()
        screen.pause().stop().destroy()
        assertFalse(InAppPlaybackSession.hasActive())
    }

    @Test
    fun aSubtitleFoundOnlineJoinsTheTracksMenu() {
        val activity = play().get()
        until("the online subtitle") { player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT } }
        press(activity, KeyEvent.KEYCODE_MENU)
        assertTrue(sheetRow("pov_sheet_choice_0_1").text.contains("Unknown language · AAC"))
        assertTrue(sheetRow("pov_sheet_choice_1_2").text.contains("English · OpenSubtitles"))
        sheetRow("pov_sheet_choice_1_1").performClick()
        assertTrue(C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes)
    }

    @Test
    fun theSheetBoostsTheVolumeAndChangesTheSpeed() {
        val activity = play().get()
        val status = activity.view<TextView>("player-status")
        until("the player to be ready") { player.playbackState == Player.STATE_READY }
        press(activity, KeyEvent.KEYCODE_MENU)
        sheetRow("pov_sheet_choice_2_2").performClick()
        assertEquals(6, InAppPlaybackSession.volumeBoost.gainDb)
        // The TV's stand-in AAC decoder gives no samples, so the boost waits for audio.
        assertEquals("Volume boost +6 dB: waiting for audio.", status.text)
        press(activity, KeyEvent.KEYCODE_MENU)
        sheetRow("pov_sheet_choice_3_4").performClick()
        assertEquals(1.5f, player.playbackParameters.speed)
        assertEquals("Speed 1.5×", status.text)
    }

    @Test
    fun theSeekPreviewShowsItsTileAndCommitsOrCancels() {
        SecureStore(RuntimeEnvironment.getApplication()).put(ObrelioPreferences.KEY, "obrelio-test-key")
        val activity = play().get()
        until("the preview sheets") { activity.obrelioTrack?.let { track -> track.tileAt(0)?.let(track::image) } != null }
        until("playback") { player.isPlaying }
        val origin = player.currentPosition
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)
        val preview = activity.view<TextView>("seek-preview")
        assertTrue(preview.isShown && preview.text.endsWith("+0:02"))
        assertNotNull(activity.view<ImageView>("seek-preview-tile").drawable)
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(preview.isShown)
        assertTrue(player.currentPosition >= origin + 2_000)
        val committed = player.currentPosition
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BACK)
        assertFalse(preview.isShown || activity.isFinishing)
        assertTrue(player.currentPosition >= committed)
    }

    @Test
    fun anUndecodableVideoSaysWhyAndOffersRetry() {
        val activity = play("https://media.pov.test/hevc.mp4").get()
        val message = activity.view<TextView>("player-error")
        until("the message") { message.isShown }
        assertTrue(message.text.startsWith("This TV cannot decode the video format (HEVC (H.265) at 320×180)."))
        val retry = activity.view<View>("player-retry")
        assertTrue(retry.isFocused)
        retry.performClick()
        assertTrue(message.isShown)
        assertFalse(player.playWhenReady)
    }

    @Test
    fun settingsReachThePlayingVideoAndKeepTheKeys() {
        play()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.show("Settings")
        main.view<View>("settings:subtitle-language").performClick()
        sheetRow("pov_sheet_choice_1").performClick()
        assertTrue(C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes)
        assertEquals("Language: Off", main.view<TextView>("settings:subtitle-language").text)
        main.view<View>("settings:${ObrelioPreferences.KEY}").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.window!!.decorView.findViewWithTag<EditText>("field").setText(" obrelio-test-key ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("obrelio-test-key", SecureStore(main)[ObrelioPreferences.KEY])
        assertEquals("Obrelio key: Saved", main.view<TextView>("settings:${ObrelioPreferences.KEY}").text)
    }
}
