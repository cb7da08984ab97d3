package dev.pov.tv

import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import dev.pov.stubs.StubServer
import java.security.MessageDigest
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** MainActivity on the stand-in server, with the remote's focus showing. */
internal fun launchOnStandIn(): MainActivity {
    StubServer.start()
    // Out of touch mode, focus is drawn the way a remote sees it.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Idles the main looper while background work runs, until [value] gives something. */
internal fun <T : Any> await(value: () -> T?): T {
    // The deadline is 20 s; a slower step fails with "Timed out waiting".
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        value()?.let { return it }
        check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
        // The main looper and background threads both need to move, so idle one and sleep for the
        // other, 50 ms each.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

internal fun MainActivity.tagged(tag: String): View? = window.decorView.findViewWithTag(tag)

/**
 * Dismissed dialogs stay in the shadow's list, so only one still showing counts.
 */
internal fun shownDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

/** Types into the open text dialog and presses OK. */
internal fun answer(text: String) {
    val dialog = await { shownDialog() as? AlertDialog }
    dialog.window!!.decorView.findViewWithTag<EditText>("field").setText(text)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // Idle so the OK handler's work lands before the next step.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Every text shown under [root], in order. */
internal fun texts(root: View): List<String> = when {
    root is TextView -> listOf(root.text.toString())
    root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
    else -> emptyList()
}

/** The account scope of a key as LastPlayedLinks keeps it: its SHA-256 in hex. */
internal fun scopeOf(key: String) = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
