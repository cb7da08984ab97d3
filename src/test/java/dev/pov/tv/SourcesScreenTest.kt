/*
 * Drives MainActivity's sources page under Robolectric in a TV-sized landscape configuration and
 * checks what each pick starts. The checks cover the PlayerActivity extras for a saved last link,
 * the order and badges of listed sources, the file choice for a release with several files, the
 * fall-through to the next source when a debrid service lacks a release, and a cancelled
 * preparation. Some tests let the real search run through openSources against the local server.
 * Others hand over a ready SearchResult through listed. Searches and preparations run in the
 * background, so assertions poll with await, which idles the main looper.
 */
package dev.pov.tv

import android.app.AlertDialog
import android.content.Intent
import dev.pov.stubs.RealDebrid
import dev.pov.stubs.StubTorrent
import dev.pov.stubs.StubTorrents
import dev.pov.stubs.TorBox
import dev.pov.tv.data.LastPlayedLinks
import dev.pov.tv.data.LinkDebrids
import dev.pov.tv.data.MediaItemData
import dev.pov.tv.data.OffcloudAccount
import dev.pov.tv.data.OffcloudApi
import dev.pov.tv.data.PlaybackIdentity
import dev.pov.tv.data.SecureStore
import dev.pov.tv.data.SourceItem
import dev.pov.tv.data.SourceProviders
import dev.pov.tv.data.SourceResolver
import dev.pov.tv.data.TorBoxApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class SourcesScreenTest {
    private val movie = MediaItemData("tt0900102", "movie", "The Copperleaf Affair")
    private val identity = PlaybackIdentity("tt0900102", "movie", "The Copperleaf Affair")
    /**
     * Tests destructure this list into its first three releases and rely on their order: the 4K
     * one, the one with two cuts and the Italian one.
     */
    private val releases = StubTorrents.all.filter { it.imdbId == "tt0900102" }

    /**
     * Builds a source from the torrent's first file; height is the quality the sort and the
     * quality badge read.
     */
    private fun source(torrent: StubTorrent, height: Int) = SourceItem(
        torrent.files[0].name, "Stand-in", infoHash = torrent.hash, fileIndex = 0,
        sizeBytes = torrent.files[0].size, qualityHeight = height,
    )

    // The sources page with a search result given, as the search would hand it on.
    private fun MainActivity.listed(items: List<SourceItem>, unavailable: List<String> = emptyList()) {
        val store = SecureStore(this)
        // openSources first sets the page up for the title; sourceList then shows the given result
        // with an empty message, without a search.
        openSources(movie, identity)
        sourceList(SourceResolver(store, TorBoxApi(store)), identity, SourceResolver.SearchResult(items, unavailable), message(""))
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call waits for the next start.
     */
    private fun MainActivity.started(): Intent = await { shadowOf(this).nextStartedActivity }

    @Test
    fun theLastWorkingLinkPlaysWhileTheSearchReadsNoStream() {
        val activity = launchOnStandIn()
        val store = SecureStore(activity)
        // A TorBox key, one provider, a last link with a header and a stop at 120 s of 600 s are
        // saved before the page opens.
        TorBoxApi(store).setApiKey(TorBox.KEY)
        SourceProviders(store).save(listOf(SourceProviders.create("Stand-in", "https://sources.pov.test/manifest.json")))
        val url = StubTorrents.link("torbox", "torrents-1", 0, "Copperleaf.mkv")
        LastPlayedLinks(store).save(identity, url, "tt0900102", "torbox", name = "Copperleaf.mkv", size = 2_000_000, headers = mapOf("Referer" to "https://sources.pov.test/"))
        PlaybackStore(activity).save("tt0900102", "The Copperleaf Affair", identity, 120_000, 600_000)
        activity.openSources(movie, identity)
        // The blank quality regexes of SourceMetadata make every stream fail to parse.
        await { texts(activity.body).find { "could not be reached" in it } }
        // The last-link button plays the saved link even though the search found no stream.
        activity.tagged("last-link")!!.performClick()
        val intent = activity.started()
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(url, intent.getStringExtra("url"))
        assertEquals("tt0900102", intent.getStringExtra("key"))
        // Headers travel as a JSON object string.
        assertEquals("https://sources.pov.test/", org.json.JSONObject(intent.getStringExtra("headers")!!).getString("Referer"))
        assertEquals("The Copperleaf Affair", intent.getStringExtra("title"))
        assertEquals("Copperleaf.mkv", intent.getStringExtra("media_name"))
        assertEquals(2_000_000L, intent.getLongExtra("media_size", 0))
        assertEquals(identity, PlaybackIdentity.fromJson(org.json.JSONObject(intent.getStringExtra("identity")!!)))
        assertEquals("torbox", intent.getStringExtra("debrid_service"))
        // The account scope is the SHA-256 hex of the TorBox key, the form scopeOf computes.
        assertEquals(scopeOf(TorBox.KEY), intent.getStringExtra("playback_account"))
        // The resume position is the 120,000 ms that PlaybackStore saved.
        assertEquals(120_000L, intent.getLongExtra("resume", 0))
    }

    @Test
    fun sourcesSortByQualityThenLanguageAndAPackOffersItsFiles() {
        val activity = launchOnStandIn()
        TorBoxApi(SecureStore(activity)).setApiKey(TorBox.KEY)
        // Preferring Italian audio puts the Italian release first in the list.
        AudioPreferences(activity).language = "it"
        val (uhd, cuts, italian) = releases
        val direct = SourceItem("Copperleaf.480p.WEB.mp4", "Stand-in", directUrl = "https://media.pov.test/sample.mp4",
            qualityHeight = 480, headers = mapOf("Referer" to "https://sources.pov.test/"))
        // The direct item has a URL and headers but no info hash. The 4K item is marked cached on
        // TorBox. "Other" is passed as an unreachable provider.
        activity.listed(listOf(direct, source(uhd, 2160).copy(cached = true, services = listOf("torbox")), source(cuts, 1080), source(italian, 720)), listOf("Other"))
        // Italian audio first, then the multi-audio release, then quality and size.
        val order = (0..3).map { (activity.tagged("source:$it") as android.widget.TextView).text.toString() }
        assertEquals(listOf(italian.files[0].name, cuts.files[0].name, uhd.files[0].name, direct.title), order)
        // The summary line counts the four sources and names the unreachable provider.
        assertTrue("4 sources · Not reachable: Other." in texts(activity.body))
        // Reads a row's texts from the title view's parent and drops the first one, the title,
        // leaving only the badges.
        val badges = { index: Int -> texts(activity.tagged("source:$index")!!.parent as android.view.View).drop(1) }
        assertEquals(listOf("720p", "Stand-in", "Italian", "English"), badges(0))
        // A cached source listed for torbox gets the "TorBox cached" badge.
        assertEquals(listOf("4K", "Stand-in", "TorBox cached"), badges(2))
        assertTrue("Multi audio" in badges(1))

        // source:3 is the direct item: it plays its own URL with no debrid service and the account
        // "direct".
        activity.tagged("source:3")!!.performClick()
        val played = activity.started()
        assertEquals("https://media.pov.test/sample.mp4", played.getStringExtra("url"))
        // org.json writes '/' as '\/', hence the escaped form.
        assertEquals("{\"Referer\":\"https:\\/\\/sources.pov.test\\/\"}", played.getStringExtra("headers"))
        assertNull(played.getStringExtra("debrid_service"))
        assertEquals("direct", played.getStringExtra("playback_account"))

        // The two cuts: the one named like the source is marked, either can play.
        activity.tagged("source:1")!!.performClick()
        // Waits for a sheet with at least a second choice, so an earlier dialog is not mistaken
        // for the file list.
        val sheet = await { shownDialog()?.takeIf { it.window!!.decorView.findViewWithTag<android.view.View>("pov_sheet_choice_1") != null } }
        val choices = (0..1).map { sheet.window!!.decorView.findViewWithTag<android.widget.Button>("pov_sheet_choice_$it") }
        assertTrue(choices[0].text.startsWith("✓") && cuts.files[0].name in choices[0].text)
        choices[1].performClick()
        val extended = activity.started()
        assertEquals(cuts.files[1].name, extended.getStringExtra("media_name"))
        // Playing the second file gives a URL that carries from=torbox.
        assertTrue("from=torbox" in extended.getStringExtra("url")!!)
        assertEquals("torbox", extended.getStringExtra("debrid_service"))
    }

    @Test
    fun checkOnPlayWalksDownTheListAndCancelDropsAPreparation() {
        val activity = launchOnStandIn()
        val store = SecureStore(activity)
        // Only Real-Debrid is connected for the first pick.
        LinkDebrids(store).setKey("realdebrid", RealDebrid.KEY)
        val (uhd, _, italian) = releases
        // The Italian release is listed first at 2160 and the 4K release second at 1080.
        activity.listed(listOf(source(italian, 2160), source(uhd, 1080)))
        // Real-Debrid does not hold the chosen release; the next one down plays.
        activity.tagged("source:0")!!.performClick()
        val played = activity.started()
        assertEquals("realdebrid", played.getStringExtra("debrid_service"))
        assertEquals(uhd.files[0].name, played.getStringExtra("media_name"))

        // TorBox downloads a release it does not hold for three seconds: Cancel ends the wait.
        LinkDebrids(store).disconnect("realdebrid")
        TorBoxApi(store).setApiKey(TorBox.KEY)
        activity.tagged("source:0")!!.performClick()
        (await { shownDialog() as? AlertDialog }).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // 80 rounds of 50 ms, about 4 s of sleeping and idling the looper, outlast the
        // three-second download, so a preparation that was not dropped would have started the
        // player.
        repeat(80) { Thread.sleep(50); shadowOf(android.os.Looper.getMainLooper()).idle() }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(shownDialog())
    }

    @Test
    fun aFailedOffcloudTransferIsForgottenSoARetryStartsANewOne() {
        // Plays the account's storage; the transfers start as an empty JSON object.
        val saved = mutableMapOf("key" to "offcloud-key", "transfers" to "{}")
        val account = object : OffcloudAccount {
            override fun key() = saved["key"]!!
            override fun transfers() = org.json.JSONObject(saved["transfers"]!!)
            override fun save(key: String, transfers: org.json.JSONObject) { saved += mapOf("key" to key, "transfers" to transfers.toString()) }
        }
        // Counts transfer creations, so the "cloud" calls get request ids oc1, oc2 and so on.
        var started = 0
        val uhd = releases[0]
        // The transport reports the release as uncached, fails the status of oc1, reports any
        // other request as downloaded, and answers every other path with one file.
        val api = OffcloudApi(account, { path, _, body, _ ->
            when (path) {
                "cache/info" -> """[{"cached":false}]"""
                "cloud" -> """{"requestId":"oc${++started}"}"""
                "cloud/status" -> """{"status":"${if (body!!.getString("requestId") == "oc1") "failed" else "downloaded"}"}"""
                else -> """[{"url":"https://media.pov.test/sample.mp4","name":"${uhd.files[0].name}","size":1}]"""
            }
        })
        // The first preparation gets oc1, whose transfer failed, and throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { api.prepare(source(uhd, 2160), identity) }
        // The retry creates oc2 rather than reusing the failed oc1 from the saved transfers.
        assertEquals("oc2", api.prepare(source(uhd, 2160), identity).requestId)
    }
}
