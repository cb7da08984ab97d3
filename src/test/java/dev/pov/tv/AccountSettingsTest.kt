/*
 * Robolectric tests that drive the Settings screen in a landscape television configuration. Each
 * test launches the activity, opens Settings and clicks views found by their tags. It then checks
 * the text on screen and what SecureStore and SourceProviders hold afterwards.
 */
package dev.pov.tv

import android.widget.Button
import dev.pov.stubs.AllDebrid
import dev.pov.stubs.DebridLink
import dev.pov.stubs.Offcloud
import dev.pov.stubs.Premiumize
import dev.pov.stubs.RealDebrid
import dev.pov.stubs.TorBox
import dev.pov.tv.data.DebridServices
import dev.pov.tv.data.SecureStore
import dev.pov.tv.data.SourceProviders
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AccountSettingsTest {
    @Test
    fun eachAccountSignsIn() {
        val activity = launchOnStandIn()
        val store = SecureStore(activity)
        activity.show("Settings")

        // TorBox by device code: the phone opens the address shown with the code shown.
        activity.tagged("sign-in:torbox")!!.performClick()
        // Waits until a shown dialog's text contains an https address; the device code and the
        // address are both read from that joined text.
        val shown = await { shownDialog()?.let { texts(it.window!!.decorView).joinToString(" ") }?.takeIf { "https://" in it } }
        val code = Regex("[A-Z0-9]{4}-[A-Z0-9]{4}").find(shown)!!.value
        // The code goes onto the shown address as a query parameter, and a 200 from that request
        // stands in for the phone approving the sign-in.
        val phone = URL(Regex("https://\\S+").find(shown)!!.value + "?code=$code").openConnection() as HttpURLConnection
        assertEquals(200, phone.responseCode)
        // A disconnect button appearing under this tag is taken as the sign that the sign-in
        // finished.
        await { activity.tagged("disconnect:torbox") }
        assertTrue(texts(activity.body).contains("TorBox · Connected"))

        val keys = mapOf("torbox" to TorBox.KEY, "offcloud" to Offcloud.KEY, "realdebrid" to RealDebrid.KEY,
            "alldebrid" to AllDebrid.KEY, "premiumize" to Premiumize.KEY, "debridlink" to DebridLink.KEY)
        // Each service is connected by entering its key; the store must then hold an entry under
        // DebridServices.credential for that id.
        keys.forEach { (id, key) ->
            activity.tagged("key:$id")!!.performClick()
            answer(key)
            await { activity.tagged("disconnect:$id") }
            assertTrue(store.has(DebridServices.credential(id)))
        }
        // Compared as sets, so the order connected() returns them in does not matter.
        assertEquals(DebridServices.IDS.toSet(), DebridServices.connected(store).toSet())

        // Disconnecting forgets the key; a key the service refuses is explained and not kept.
        activity.tagged("disconnect:realdebrid")!!.performClick()
        // The store key is checked by its literal name here, so this line depends on how
        // realdebrid's credential is named.
        assertFalse(store.has("realdebrid.key"))
        activity.tagged("key:realdebrid")!!.performClick()
        answer("not-a-real-key")
        await { shownDialog()?.takeIf { "Account authorization is required or has expired." in texts(it.window!!.decorView) } }
        assertFalse(store.has("realdebrid.key"))
    }

    @Test
    fun providersAndThePlayOrderChangeFromSettings() {
        val activity = launchOnStandIn()
        val store = SecureStore(activity)
        val providers = SourceProviders(store)
        activity.show("Settings")
        repeat(2) {
            activity.tagged("button:Add a source provider")!!.performClick()
            answer("https://sources.pov.test/manifest.json")
            answer("Stand-in")
        }
        // The second one repeats an address: it is refused.
        assertTrue("This source address is already saved." in texts(await { shownDialog() }.window!!.decorView))
        val saved = providers.load().single()
        // The saved address drops "/manifest.json" and starts enabled.
        assertEquals("https://sources.pov.test" to true, saved.address to saved.enabled)
        activity.tagged("provider:${saved.id}")!!.performClick()
        assertFalse(providers.load().single().enabled)
        activity.tagged("provider-remove:${saved.id}")!!.performClick()
        assertTrue(providers.load().isEmpty())

        fun choose(id: String, label: String) {
            activity.tagged("order:$id")!!.performClick()
            val sheet = await { shownDialog() }.window!!.decorView
            (0..2).map { sheet.findViewWithTag<Button>("pov_sheet_choice_$it") }.first { label in it.text }.performClick()
        }
        choose("realdebrid", "Play first")
        // "Play first" moves realdebrid ahead of torbox and offcloud.
        assertEquals(listOf("realdebrid", "torbox", "offcloud"), DebridServices.priority(store).take(3))
        choose("offcloud", "Move up")
        // "Move up" swaps offcloud with the entry just above it, torbox, leaving realdebrid first.
        assertEquals(listOf("realdebrid", "offcloud", "torbox"), DebridServices.priority(store).take(3))
    }
}
