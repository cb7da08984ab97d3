/*
 * Checks SecureStore's reading rules on the Robolectric application. A missing key reads as an
 * empty string or the given default, a blank value counts as unset, putAll writes several keys at
 * once, and remove clears a key.
 */
package dev.pov.tv.data

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStoreTest {
    private val store = SecureStore(RuntimeEnvironment.getApplication())

    @Test
    fun unsetAndBlankValuesReadAsMissing() {
        assertEquals("", store.get("offcloud.key"))
        // The two-argument indexer returns its default for an unset key.
        assertEquals("{}", store["offcloud.transfers", "{}"])
        store.put("offcloud.key", " ")
        // A value of one space counts as not set.
        assertFalse(store.has("offcloud.key"))
        store.putAll(mapOf("offcloud.key" to "abcdefgh", "offcloud.transfers" to "{\"a\":1}"))
        assertTrue(store.has("offcloud.key"))
        assertEquals("{\"a\":1}", store["offcloud.transfers", "{}"])
        store.remove("offcloud.key")
        assertEquals("", store["offcloud.key"])
    }
}
