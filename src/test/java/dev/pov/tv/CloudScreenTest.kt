package dev.pov.tv

import dev.pov.stubs.Offcloud
import dev.pov.stubs.StubServer
import dev.pov.stubs.StubTorrents
import dev.pov.stubs.TorBox
import dev.pov.tv.data.CatalogApi
import dev.pov.tv.data.OffcloudApi
import dev.pov.tv.data.PlaybackIdentity
import dev.pov.tv.data.SecureStore
import dev.pov.tv.data.TorBoxApi
import java.time.Year
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class CloudScreenTest {
    @Test
    fun aCloudFileIsIdentifiedAndPlays() {
        val activity = launchOnStandIn()
        val store = SecureStore(activity)
        TorBoxApi(store).setApiKey(TorBox.KEY)
        OffcloudApi(store).setApiKey(Offcloud.KEY)
        activity.show("Cloud")
        await { activity.tagged("cloud:offcloud:oc0002") }
        assertTrue(texts(activity.body).containsAll(listOf("TorBox torrents", "TorBox usenet", "TorBox web downloads", "Offcloud")))

        // The seeded Lowtide County season pack: its second episode.
        activity.tagged("cloud:torrents:2")!!.apply { requestFocus() }.performClick()
        val file = await { activity.tagged("file:torbox:torrents:2:1") }
        assertTrue("Lowtide County · S1 E2" in texts(activity.body))
        file.performClick()
        val intent = await { shadowOf(activity).nextStartedActivity }
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(StubTorrents.link("torbox", "torrents-2", 1, "Lowtide.County.S01E02.1080p.WEB-DL.mkv"), intent.getStringExtra("url"))
        assertEquals("tt0900201:1:2", intent.getStringExtra("key"))
        assertEquals("Lowtide County · S1 E2", intent.getStringExtra("title"))
        assertEquals("Lowtide.County.S01E02.1080p.WEB-DL.mkv", intent.getStringExtra("media_name"))
        assertEquals(2_100_000_000L, intent.getLongExtra("media_size", 0))
        assertEquals(PlaybackIdentity("tt0900201", "series", "Lowtide County", 1, 2),
            PlaybackIdentity.fromJson(JSONObject(intent.getStringExtra("identity")!!)))
        assertEquals("torbox", intent.getStringExtra("debrid_service"))
        assertEquals(scopeOf(TorBox.KEY), intent.getStringExtra("playback_account"))
        assertEquals("{}", intent.getStringExtra("headers"))
        assertEquals(0L, intent.getLongExtra("resume", -1))

        // BACK returns the focus to the folder once Cloud has loaded again.
        activity.onBackPressed()
        await { activity.tagged("cloud:offcloud:oc0002") }.apply { assertEquals("cloud:torrents:2", rootView.findFocus().tag) }.performClick()
        await { activity.tagged("file:offcloud:oc0002:0") }.performClick()
        val offcloud = await { shadowOf(activity).nextStartedActivity }
        assertEquals(StubTorrents.link("offcloud", "oc0002", 0, "Signal.Grey.S01E01.1080p.WEB-DL.mkv"), offcloud.getStringExtra("url"))
        assertEquals("offcloud", offcloud.getStringExtra("debrid_service"))
        assertEquals("tt0900202:1:1", offcloud.getStringExtra("key"))
    }

    @Test
    fun aFileIsIdentifiedOnlyWhenItsNamePointsToOneTitleAndEpisode() {
        StubServer.start()
        val catalog = CatalogApi()
        val year = Year.now(ZoneOffset.UTC).value
        assertEquals(PlaybackIdentity("tt0900101", "movie", "Orbit of Small Things"),
            identify(catalog, "Orbit.of.Small.Things.$year.2160p.WEB-DL.mkv")?.second)
        assertEquals(PlaybackIdentity("tt0900201", "series", "Lowtide County", 2, 3),
            identify(catalog, "[grp] lowtide_county_s02e03_720p.mkv")?.second)
        // A season's name, another year, an unknown title.
        assertNull(identify(catalog, "Lowtide.County.S01.1080p.WEB-DL.mkv"))
        assertNull(identify(catalog, "Orbit.of.Small.Things.1999.1080p.mkv"))
        assertNull(identify(catalog, "Some.Unknown.Film.2020.1080p.mkv"))
    }
}
