// Stand-in for the TV: runs the app under Robolectric on a TV screen against StubServer, plays the
// remote, follows the activities the app starts as the OS would, and after every step prints the
// visible text (the focused view marked ">") and writes target/tv/NN.png. Started by ./tv.
package dev.pov.stubs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel51
import android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
import android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
import android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileMain
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import androidx.test.platform.app.InstrumentationRegistry
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Tv {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val out = File(System.getProperty("tv.out", "target/tv"))

    @Test
    fun run() {
        StubServer.start()
        decoders()
        out.mkdirs()
        out.listFiles()?.forEach { it.delete() }
        // A TV has no touch screen: the remote's focus shows from the start.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val steps = System.getProperty("tv.steps").orEmpty().split('\n').filter(String::isNotBlank)
        launch(Intent(RuntimeEnvironment.getApplication(), Class.forName("dev.pov.tv.MainActivity")))
        settle()
        screen(0, "start")
        steps.forEachIndexed { index, step ->
            play(step)
            settle()
            if (stack.isEmpty()) {
                println("## step ${index + 1}: $step")
                println("(the app closed)")
                return
            }
            screen(index + 1, step)
        }
    }

    // The TV's hardware decoders for the sample clip's formats (H.264 up to 1080p, AAC): Robolectric's
    // stand-in codecs, which pass the samples through.
    private fun decoders() {
        listOf("video/avc", "audio/mp4a-latm").forEach { mime ->
            val video = mime.startsWith("video/")
            val format = MediaFormat().apply {
                setString(MediaFormat.KEY_MIME, mime)
                if (video) setInteger(MediaFormat.KEY_WIDTH, 1920)
                if (video) setInteger(MediaFormat.KEY_HEIGHT, 1080)
            }
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
            if (video) {
                capabilities.setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                capabilities.setProfileLevels(listOf(AVCProfileBaseline, AVCProfileMain, AVCProfileHigh)
                    .map { CodecProfileLevel().apply { profile = it; level = AVCLevel51 } }.toTypedArray())
            }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stand-in.$mime").setCapabilities(capabilities.build()).build())
            ShadowMediaCodec.addDecoder("stand-in.$mime", ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) })
        }
    }

    private fun play(step: String) {
        when {
            step.startsWith("text:") -> (focused() as? EditText)?.setText(step.removePrefix("text:"))
                ?: println("(no text field is focused)")
            step.startsWith("wait:") -> repeat(((step.removePrefix("wait:").toDoubleOrNull() ?: 1.0) * 10).toInt()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
                follow()
            }
            step == "approve" -> approve()
            else -> key(KEYS[step] ?: error("Unknown step $step; use ${KEYS.keys.joinToString(" ")}, text:..., wait:N, approve"))
        }
    }

    // Delivers the key as the window would, then moves focus as the framework does when no view
    // used a direction key.
    private fun key(code: Int) {
        val root = window()
        val now = SystemClock.uptimeMillis()
        if (!root.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))) {
            DIRECTIONS[code]?.let { direction ->
                val focused = root.findFocus()
                if (focused == null) (root as ViewGroup).restoreDefaultFocus()
                else focused.focusSearch(direction)?.requestFocus(direction)
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        root.dispatchKeyEvent(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The phone that signs in: requests the verification address shown, with the code shown.
    private fun approve() {
        val text = lines(window()).joinToString(" ")
        val address = Regex("https://\\S+").find(text)?.value
        val code = Regex("\\b[A-Z0-9]{4,}(?:-[A-Z0-9]{4,})?\\b").findAll(text).lastOrNull()?.value
        if (address == null || code == null) {
            println("(no sign-in code to approve)")
            return
        }
        val target = java.net.URL(address + (if ('?' in address) "&" else "?") + "code=$code")
        (target.openConnection() as java.net.HttpURLConnection).run { responseCode; disconnect() }
    }

    private fun launch(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack.lastOrNull()?.pause()
        stack += Robolectric.buildActivity(type, intent).setup()
        stack.dropLast(1).lastOrNull()?.stop()
    }

    // Moves through started and finished activities until the stack is steady.
    private fun follow() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val started = app.nextStartedActivity
            val top = stack.lastOrNull()
            when {
                started != null && started.component?.packageName == RuntimeEnvironment.getApplication().packageName ->
                    launch(started)
                started != null -> println("(the app opens ${started.action} ${started.dataString.orEmpty()})")
                top != null && top.get().isFinishing -> {
                    top.pause().stop().destroy()
                    stack.removeAt(stack.lastIndex)
                    stack.lastOrNull()?.restart()?.resume()
                }
                else -> return
            }
        }
    }

    // Lets the main thread, background work and the clock run until nothing new happens for a while.
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 10_000
        var quiet = 0
        while (quiet < 10 && System.currentTimeMillis() < deadline) {
            val busy = !looper.isIdle
            looper.idleFor(Duration.ofMillis(50))
            follow()
            Thread.sleep(50)
            quiet = if (busy) 0 else quiet + 1
        }
    }

    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun window(): View = dialog()?.window?.decorView ?: stack.last().get().window.decorView

    private fun focused(): View? = window().findFocus()

    private fun screen(index: Int, step: String) {
        println("## step $index: $step")
        val activity = stack.last().get()
        val decor = activity.window.decorView
        lines(decor).forEach(::println)
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        dialog()?.window?.decorView?.let { view ->
            println("-- dialog --")
            lines(view).forEach(::println)
            canvas.save()
            canvas.translate((decor.width - view.width) / 2f, (decor.height - view.height).toFloat().coerceAtLeast(0f))
            view.draw(canvas)
            canvas.restore()
        }
        File(out, "%02d.png".format(index)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun lines(root: View): List<String> {
        val focus = root.findFocus()
        val result = ArrayList<String>()
        fun visit(view: View, inFocus: Boolean) {
            if (view.visibility != View.VISIBLE || !view.getGlobalVisibleRect(Rect())) return
            val marked = inFocus || view === focus
            if (view is TextView && view.text.isNotBlank()) {
                result += (if (marked) "> " else "  ") + view.text.toString().replace('\n', ' ')
            } else if (view === focus && (view !is ViewGroup || !hasText(view))) {
                result += "> [${view.contentDescription ?: view.javaClass.simpleName}]"
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i), marked)
        }
        visit(root, false)
        return result
    }

    private fun hasText(group: ViewGroup): Boolean = (0 until group.childCount).any {
        val child = group.getChildAt(it)
        (child is TextView && child.text.isNotBlank()) || (child is ViewGroup && hasText(child))
    }

    companion object {
        private val KEYS = mapOf(
            "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "CENTER" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK,
            "MENU" to KeyEvent.KEYCODE_MENU,
        )
        private val DIRECTIONS = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
        )

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("tv.steps", args.joinToString("\n"))
            val result = JUnitCore().run(Tv::class.java)
            result.failures.forEach { failure ->
                System.err.println("The app crashed: ${failure.exception}")
                failure.exception.stackTrace.take(12).forEach { System.err.println("    at $it") }
            }
            System.out.flush()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
