package dev.pov.tv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import dev.pov.stubs.StubServer
import dev.pov.tv.data.AddonCatalog
import dev.pov.tv.data.CatalogAddon
import dev.pov.tv.data.CatalogAddons
import dev.pov.tv.data.CatalogApi
import dev.pov.tv.data.HomeShelfCache
import dev.pov.tv.data.MediaItemData
import dev.pov.tv.data.PlaybackIdentity
import dev.pov.tv.data.SecureStore
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The browsing jobs through MainActivity on the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class BrowsingTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val root get() = controller.get().window.decorView

    // [created] runs once onCreate built the first screen, before any background result arrives.
    private fun launch(created: () -> Unit = {}) {
        StubServer.start()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        created()
        controller.start().postCreate(null).resume().visible()
    }

    private fun until(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun <T : View> view(tag: String): T {
        until(tag) { root.findViewWithTag<View>(tag) != null }
        return root.findViewWithTag(tag)
    }

    private fun click(tag: String) = view<View>(tag).performClick()

    private fun texts(view: View = root): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shown(text: String) = until(text) { texts().any { it.contains(text) } }

    // Chooses a line of the open PlayerOptionSheet.
    private fun choose(label: String) {
        fun find(view: View): View? = if (view is TextView && view.text.endsWith(label)) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
    }

    private fun shelves() = (0 until controller.get().body.childCount).mapNotNull {
        ((controller.get().body.getChildAt(it) as? ViewGroup)?.getChildAt(0)?.tag as? String)?.takeIf { t -> t.startsWith("shelf:") }
    }

    @Test
    fun homeShowsTheHeroContinueWatchingAddOnRowsInTheSavedOrderAndRanks() {
        PlaybackStore(app).save("lowtide", "Lowtide County", PlaybackIdentity("tt0900201", "series", "Lowtide County", 1, 2), 600_000, 3_000_000)
        CatalogAddons(SecureStore(app)).save(listOf(CatalogAddon("a1", "Pov Test Catalogs", "https://catalogs.pov.test",
            listOf(AddonCatalog("movie", "recent", "Recently Added · Movies")))))
        app.homeRows().apply {
            setVisible("catalog:New Shows", false)
            move(listOf("continue", "catalog:New Movies", "addon:a1:movie:recent"), "addon:a1:movie:recent", true)
        }
        launch()
        view<View>("shelf:Popular Shows")
        assertTrue(view<View>("featured-hero") is FrameLayout)
        assertEquals(listOf("shelf:Continue Watching", "shelf:Recently Added · Movies", "shelf:New Movies", "shelf:Featured Movies",
            "shelf:Featured Shows", "shelf:Popular Movies", "shelf:Popular Shows"), shelves())
        val ranked = view<ViewGroup>("shelf:Popular Movies")
        assertTrue((ranked.getChildAt(0) as ViewGroup).getChildAt(0) is RankNumberView)
        assertTrue(view<ViewGroup>("shelf:Popular Shows").getChildAt(0).tag.toString().startsWith("card:"))

        val continuing = view<View>("card:Continue Watching:series:tt0900201")
        continuing.requestFocus()
        continuing.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        choose("Hide from Continue Watching")
        until("the row to go") { root.findViewWithTag<View>("shelf:Continue Watching") == null }
        assertTrue(PlaybackStore(app).continueWatching().isEmpty())
    }

    @Test
    fun homeShowsTheCachedRowsAtOnceAndReplacesThemOnlyWhenTheRowsChanged() {
        val file = File(app.cacheDir, "home_shelves.json")
        HomeShelfCache(file).save(app.homeRows().revision, listOf(CatalogApi.HomeShelf("Old Shelf", "movie",
            listOf(MediaItemData("tt0900106", "movie", "Dust on the Meridian")))))
        launch { assertNotNull(root.findViewWithTag<View>("shelf:Old Shelf")) }
        view<View>("shelf:Popular Shows")
        assertNull(root.findViewWithTag<View>("shelf:Old Shelf"))

        val saved = JSONObject(file.readText()).getLong("savedAt")
        var shelf: View? = null
        launch { shelf = root.findViewWithTag<View>("shelf:New Movies")!! }
        until("a fresh load") { JSONObject(file.readText()).getLong("savedAt") != saved }
        assertSame(shelf, root.findViewWithTag<View>("shelf:New Movies"))
    }

    @Test
    fun homeUsesTmdbShelvesWithAKey() {
        SecureStore(app).put(TMDB_KEY, "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiJwb3YifQ.c2lnbmF0dXJl")
        launch()
        view<View>("card:Trending Movies Today:movie:tt0900101")
        view<View>("card:Now Playing in Cinemas:movie:tt0900102")
        assertNull(root.findViewWithTag<View>("shelf:New Movies"))
    }

    @Test
    fun searchListsMoviesAndShowsInGridRows() {
        launch()
        click("nav:Search")
        view<EditText>("search:field").setText("comet")
        click("search:go")
        val row = view<ViewGroup>("media-grid-row")
        assertEquals(listOf("card:grid:movie:tt0900303", "card:grid:series:tt0900301"), (0 until row.childCount).map { row.getChildAt(it).tag })
        view<EditText>("search:field").setText("nothing like it")
        click("search:go")
        shown("Nothing matches “nothing like it”.")
        // An empty search leaves the field and the Search button alone.
        view<EditText>("search:field").setText("")
        click("search:go")
        assertEquals(1, controller.get().body.childCount)
    }

    @Test
    fun moviesAndShowsPickGenreAndSortAndLoadTheNextPageAtTheEnd() {
        launch()
        click("nav:Shows")
        view<View>("card:grid:series:tt0900202")
        click("discover:genre")
        choose("Sci-Fi")
        until("the Sci-Fi shows") { root.findViewWithTag<View>("card:grid:series:tt0900201") == null }
        view<View>("card:grid:series:tt0900301")

        SecureStore(app).put(TMDB_KEY, "0123456789abcdef0123456789abcdef")
        click("nav:Movies")
        click("discover:sort")
        choose("Top rated")
        val first = view<View>("card:grid:movie:tt0900105")
        assertEquals(5, (first.parent as ViewGroup).childCount)
        first.requestFocus()
        view<View>("card:grid:movie:tt0900103")
        assertNull(root.findViewWithTag<View>("card:grid:movie:tt0900303"))
    }

    @Test
    fun animeBrowsesKindsAndSearchAndOpensATitleWithItsEpisodesAndRelatedTitles() {
        launch()
        click("nav:Anime")
        click("card:grid:series:90302")
        view<View>("episode:1:3")
        shown("Only this selected season or part is shown.")
        click("card:Seasons and story parts:series:90303")
        view<View>("episode:2:2")
        shown("Upcoming")
        controller.get().onBackPressed()
        controller.get().onBackPressed()

        click("anime:special")
        click("card:grid:series:90305")
        view<View>("episode:0:1")
        shown("Special or OVA presentation.")
        controller.get().onBackPressed()
        click("anime:movie")
        click("anime:search")
        answer("long orbit")
        click("card:grid:movie:90304")
        click("anime:sources")
        shown("Sources · Pocket Comet Academy: The Long Orbit")
    }

    @Test
    fun detailsListSeasonsAndEpisodesAndAskForATracker() {
        launch()
        click("card:Featured Shows:series:tt0900201")
        view<View>("episode:1:1")
        assertEquals("● Season 1", view<TextView>("season:1").text)
        click("season:3")
        assertTrue(texts(view("episode:3:2")).any { it.startsWith("Upcoming · airs") })
        assertFalse(texts(view("episode:3:1")).any { it.startsWith("Upcoming") })
        click("details:watchlist")
        shown("Connect WeTrakr or Simkl in Settings")
        click("episode:3:1")
        shown("Sources · Lowtide County · S3 E1")
        controller.get().onBackPressed()
        controller.get().onBackPressed()

        click("card:Featured Shows:series:tt0900301")
        val seasons = view<View>("season:1").parent as LinearLayout
        assertEquals(listOf("season:1", "season:0"), (0 until seasons.childCount).map { seasons.getChildAt(it).tag })
        controller.get().onBackPressed()
        click("hero:details")
        click("details:sources")
        shown("Sources · Orbit of Small Things")
    }

    @Test
    fun settingsCheckTheTmdbKeyAndAddAndRemoveCatalogAddOns() {
        launch()
        click("nav:Settings")
        click("tmdb:key")
        answer("not-a-key")
        shown("Account authorization is required or has expired.")
        click("tmdb:key")
        answer("0123456789abcdef0123456789abcdef")
        shown("Home, Movies and Shows use TMDB's catalogs.")
        assertEquals("0123456789abcdef0123456789abcdef", SecureStore(app)[TMDB_KEY])

        click("addons:add")
        answer("https://catalogs.pov.test/manifest.json")
        click("catalog:series:acclaimed")
        assertNull(root.findViewWithTag<View>("catalog:movie:find"))
        click("addons:save")
        val addon = CatalogAddons(SecureStore(app)).load().single()
        assertEquals(listOf("recent"), addon.catalogs.map { it.id })
        app.homeRows().setVisible("addon:${addon.id}:movie:recent", false)
        // The focus goes to the button that takes the removed one's place.
        view<View>("addons:remove:${addon.id}").requestFocus()
        click("addons:remove:${addon.id}")
        assertEquals("rows:arrange", root.findFocus().tag)
        assertTrue(CatalogAddons(SecureStore(app)).load().isEmpty())
        assertTrue(app.homeRows().hidden.isEmpty())
    }

    @Test
    fun settingsArrangeHomeRowsAndSwitchTheTheme() {
        launch()
        click("nav:Settings")
        click("rows:arrange")
        click("row:down:catalog:New Movies")
        click("row:shown:catalog:Popular Shows")
        assertEquals(listOf("continue", "catalog:New Shows", "catalog:New Movies"), app.homeRows().order.take(3))
        assertEquals(setOf("catalog:Popular Shows"), app.homeRows().hidden)
        click("rows:reset")
        assertFalse(app.homeRows().customized)
        controller.get().onBackPressed()

        click("theme")
        choose("Studio")
        until("the new theme") { controller.get().theme == ThemeSpec.STUDIO }
        view<View>("tmdb:key")
        click("nav:Home")
        assertTrue(view<View>("featured-hero") is LinearLayout)
    }
}
