package dev.pov.tv

import android.content.Intent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class PlayerActivityTest {
    private fun intent(url: String) = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
        .putExtra("url", url).putExtra("key", "tt0000001").putExtra("title", "Sample")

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
}
