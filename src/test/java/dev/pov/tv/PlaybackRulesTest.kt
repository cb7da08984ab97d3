package dev.pov.tv

import android.app.Activity
import androidx.media3.common.TrackSelectionParameters
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    private val events = mutableListOf<String>()
    private val posted = mutableListOf<Runnable>()
    private val gate = PlaybackForegroundGate(
        postDelayed = { posted += it },
        cancel = { posted -= it },
        pause = { events += "pause" },
        resume = { events += "resume" },
    )
    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).get()

    @Test
    fun lastStopPausesAfterTheDelayAndTheNextStartResumes() {
        val first = activity()
        val second = activity()
        gate.started(first)
        gate.started(second)
        gate.stopped(first)
        assertEquals(0, posted.size)
        gate.stopped(second)
        gate.stopped(second) // the destroy after the stop counts once
        assertEquals(1, posted.size)
        posted.removeAt(0).run()
        gate.started(first)
        assertEquals(listOf("pause", "resume"), events)
    }

    @Test
    fun startBeforeThePauseRunsCancelsIt() {
        val only = activity()
        gate.started(only)
        gate.stopped(only)
        gate.started(only)
        assertEquals(0, posted.size)
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun normalizeKeepsOnlyKnownDebridIds() {
        assertEquals("torbox", PlaybackDebrid.normalize("torbox"))
        assertEquals("realdebrid", PlaybackDebrid.normalize("realdebrid"))
        assertNull(PlaybackDebrid.normalize("TorBox"))
        assertNull(PlaybackDebrid.normalize(""))
        assertNull(PlaybackDebrid.normalize(null))
    }

    @Test
    fun audioLanguagesFallBackWithoutRepeatsOrBlanks() {
        val preferences = AudioPreferences(RuntimeEnvironment.getApplication())
        assertArrayEquals(arrayOf("de"), preferences.withFallback("de"))
        preferences.fallback = "en"
        assertArrayEquals(arrayOf("de", "en"), preferences.withFallback("de"))
        assertArrayEquals(arrayOf("en"), preferences.withFallback("en"))
        assertArrayEquals(arrayOf("en"), preferences.withFallback(""))
        preferences.language = "ja"
        val parameters = preferences.trackParameters(TrackSelectionParameters.DEFAULT)
        assertEquals(listOf("ja", "en"), parameters.preferredAudioLanguages)
    }
}
