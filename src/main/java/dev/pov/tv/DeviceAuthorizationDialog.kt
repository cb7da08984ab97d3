/*
 * Runs a device sign-in flow in a modal dialog. It asks `start` for an activation code on the
 * executor, shows the verification address, the user code and a QR code, then calls `poll` at the
 * returned interval until approval, expiry or a lasting error. Background results come back
 * through a main-looper handler and are dropped unless their attempt number still matches
 * `attempt` and the dialog is active. Retry, dismissal and `pollNow` use that check to drop stale
 * work. `show` must run first because it builds the lateinit views that `begin`, `tick` and `fail`
 * write. Each ended attempt calls `onCancel` with the pending code or null.
 */
package dev.pov.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import dev.pov.tv.data.ApiException
import dev.pov.tv.data.DeviceAuth
import java.net.URI
import java.util.Locale
import java.util.concurrent.Executor
import kotlin.math.max

/**
 * `start` and `poll` are invoked on executor threads. Their results, failures and the timers run
 * on the main looper through `handler`.
 */
internal class DeviceAuthorizationDialog(
    private val activity: Activity,
    private val service: String,
    private val executor: Executor,
    private val start: () -> DeviceAuth,
    private val poll: (DeviceAuth) -> Boolean,
    private val onConnected: () -> Unit,
    private val onCancel: (DeviceAuth?) -> Unit = {},
    private val configure: (() -> Unit)? = null
) {
    // Delivers executor results and the one-second countdown and poll timers to the main thread.
    private val handler = Handler(Looper.getMainLooper())
    private var dialog: AlertDialog? = null
    // Volatile because `current` reads it from executor threads before running work.
    @Volatile
    private var active = false
    // Generation counter: `begin` and `cancelAttempt` both increment it, so any callback holding
    // an older number stops itself.
    @Volatile
    private var attempt = 0
    // Set only after a code passes validation; cleared on cancel or on a successful connection.
    private var auth: DeviceAuth? = null
    // Measured on `elapsedRealtime`, so changing the wall clock does not shorten or extend the
    // code's life.
    private var deadline = 0L
    // The identity of this Runnable tells a finishing poll whether it is still the live chain.
    private var pollTask: Runnable? = null
    private var tickTask: Runnable? = null
    private lateinit var message: TextView
    private lateinit var address: TextView
    private lateinit var code: TextView
    private lateinit var qr: ImageView
    private lateinit var spinner: ProgressBar
    private lateinit var status: TextView

    val isShowing: Boolean get() = dialog?.isShowing == true

    fun show() {
        // A second call while showing, or a call on a finishing activity, does nothing.
        if (isShowing || activity.isFinishing || activity.isDestroyed) return
        message = label(17)
        address = label(21).apply { setTextColor(Color.rgb(101, 226, 237)) }
        code = label(38).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            letterSpacing = 0.12f
        }
        status = label(15).apply { setTextColor(Color.LTGRAY) }
        spinner = ProgressBar(activity)
        qr = ImageView(activity).apply {
            visibility = View.GONE
            contentDescription = "QR code for the $service sign-in page"
        }
        val instructions = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(message)
            addView(address, params(12))
            addView(code, params(14))
        }
        val body = LinearLayout(activity).apply {
            // Phones stack the QR code above the text; wider screens put it to the left.
            orientation = if (DeviceLayout.isPhone) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(qr, LinearLayout.LayoutParams(dp(QR_DP), dp(QR_DP)).apply {
                if (DeviceLayout.isPhone) {
                    gravity = Gravity.CENTER_HORIZONTAL
                    bottomMargin = dp(14)
                } else {
                    rightMargin = dp(24)
                }
            })
            addView(
                instructions,
                if (DeviceLayout.isPhone) {
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                } else {
                    // Zero width with weight 1 lets the text take whatever width the QR code
                    // leaves.
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                }
            )
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(25), dp(18), dp(25), dp(18))
            addView(body, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            addView(status, params(14))
            addView(spinner, LinearLayout.LayoutParams(dp(34), dp(34)).apply { topMargin = dp(14) })
        }
        val scroller = ScrollView(activity).apply {
            addView(content)
            isFillViewport = true
        }
        // Buttons get null listeners here and real ones after `show()`, because `getButton` only
        // returns them once shown. Listeners attached that way keep the dialog open when Retry is
        // clicked.
        val builder = AlertDialog.Builder(activity)
            .setTitle("Connect $service").setView(scroller)
            .setPositiveButton("Retry", null).setNegativeButton("Cancel", null)
        if (configure != null) builder.setNeutralButton("Set Client ID", null)
        dialog = builder.create().apply {
            setCanceledOnTouchOutside(false)
            // Covers Back or any other dismissal. The `active` check avoids a second
            // `cancelAttempt` when `dismiss()` or a successful connection already ended the
            // attempt.
            setOnDismissListener {
                if (active) cancelAttempt()
                active = false
            }
            show()
            getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { begin() }
            getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { this@DeviceAuthorizationDialog.dismiss() }
            if (configure != null) {
                getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    this@DeviceAuthorizationDialog.dismiss()
                    configure.invoke()
                }
            }
        }
        // Set only after the dialog exists, since `begin` returns early while inactive.
        active = true
        begin()
    }

    // Cancels before clearing `active`, so the dismiss listener then sees inactive and does not
    // call `onCancel` a second time.
    fun dismiss() { if (active) cancelAttempt(); active = false; dialog?.dismiss() }

    private fun begin() {
        if (!active) return
        // Ends any previous attempt (calling `onCancel` with its code) before taking a new
        // generation number.
        cancelAttempt()
        val generation = ++attempt
        message.text = "Requesting a $service activation code…"
        message.setTextColor(Color.WHITE)
        address.text = ""; code.text = ""
        address.visibility = View.GONE; code.visibility = View.GONE
        qr.visibility = View.GONE
        status.text = "Keep this window open. This can take a few seconds."
        spinner.visibility = View.VISIBLE
        // Retry and Set Client ID stay hidden while a request is in flight; `fail` shows them
        // again.
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = View.GONE
        dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.visibility = View.GONE

        submit(generation, start) { nextAuth ->
            val uri = try { URI(nextAuth.verificationUrl) } catch (_: Exception) { null }
            // For example, expiry 900 s and interval 5 s pass, while expiry 0 or 90000 s fails. An
            // `http` address fails, and so does one that carries `user@` information.
            val valid = nextAuth.deviceCode.isNotBlank() &&
                    nextAuth.userCode.isNotBlank() &&
                    nextAuth.expiresSeconds in 1..86_400 &&
                    nextAuth.intervalSeconds in 1..300 &&
                    uri?.scheme == "https" && !uri?.host.isNullOrBlank() &&
                    uri?.userInfo == null
            if (!valid) {
                fail(ApiException(0, "$service did not return a usable activation code. Retry to request a new code."))
                return@submit
            }

            auth = nextAuth
            // For example, `expiresSeconds` 600 puts the deadline 600,000 ms after now.
            deadline = SystemClock.elapsedRealtime() + nextAuth.expiresSeconds * 1000L
            spinner.visibility = View.GONE
            message.text = if (DeviceLayout.isPhone) {
                "Tap the address: the code is copied for you, so just paste it on the page."
            } else {
                "Scan the QR code with your phone, or visit this address on any device, and enter the code:"
            }
            address.text = nextAuth.verificationUrl
            address.visibility = View.VISIBLE
            // On phones, tapping the address copies the code and then tries to open the page in a
            // browser.
            if (DeviceLayout.isPhone) {
                address.setOnClickListener {
                    copyCode(nextAuth.userCode)
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(nextAuth.verificationUrl)))
                    } catch (_: Exception) {
                        // The code is on the clipboard and the typed address stays
                        // visible, so a missing handler is not a dead end.
                    }
                }
                code.setOnClickListener { copyCode(nextAuth.userCode) }
            }
            try {
                // `dp(QR_DP)` gives the bitmap's pixel size, so the code matches the 150 dp view
                // without scaling.
                qr.setImageBitmap(qrBitmap(nextAuth.verificationUrl, dp(QR_DP)))
                qr.visibility = View.VISIBLE
            } catch (_: Exception) {
                // The typed verification address remains sufficient if QR generation fails.
                qr.visibility = View.GONE
            }
            code.text = nextAuth.userCode; code.visibility = View.VISIBLE
            // The countdown and the poll chain run independently, and both stop once this
            // generation is no longer current.
            tick(generation)
            schedulePoll(generation, nextAuth.intervalSeconds * 1000L)
        }
    }

    private fun tick(generation: Int) {
        if (!current(generation)) return
        // Rounded up to whole seconds. For example, 61,001 ms gives 62 s, shown as "1:02", and 500
        // ms shows "0:01".
        val remaining = deadline - SystemClock.elapsedRealtime()
        if (remaining <= 0) {
            fail(ApiException(410, "This $service activation code expired. Choose Retry to request a new code."))
            return
        }
        val seconds = (remaining + 999) / 1000
        status.text = "Waiting for approval · ${"%d:%02d".format(Locale.US, seconds / 60, seconds % 60)} remaining"
        // Keeps a reference in `tickTask` so `stopTimers` can remove the pending tick.
        Runnable { tick(generation) }.also { tickTask = it; handler.postDelayed(it, 1_000) }
    }

    private fun schedulePoll(generation: Int, delay: Long) {
        if (!current(generation)) return
        // Declared first so the Runnable body can compare `pollTask` with itself.
        lateinit var task: Runnable
        task = Runnable {
            if (!current(generation)) return@Runnable
            // Checked before each request, so an expired code is never polled even if the
            // countdown tick has not fired yet.
            if (SystemClock.elapsedRealtime() >= deadline) {
                fail(ApiException(410, "This $service activation code expired. Choose Retry to request a new code."))
                return@Runnable
            }
            // Null once the attempt was cancelled between scheduling and running.
            val currentAuth = auth ?: return@Runnable
            submit(generation, { poll(currentAuth) }, { error ->
                // A poll that pollNow replaced while its request ran leaves the next poll to its
                // replacement, so one chain of polls runs.
                if (pollTask !== task) return@submit
                if (error is ApiException && error.code == 429) {
                    status.text = "$service asked us to wait. Your code is still valid."
                    // Backs off by the larger of interval plus 5 s and the server's retry-after.
                    // With interval 5 and retry-after 30, the next poll comes after max(10,000,
                    // 30,000) = 30,000 ms.
                    schedulePoll(generation, max((currentAuth.intervalSeconds + 5) * 1_000L, error.retryAfterSeconds * 1_000L))
                } else if (error.isTransient) {
                    schedulePoll(generation, currentAuth.intervalSeconds * 1_000L)
                } else {
                    fail(error)
                }
            }) { connected ->
                if (connected) {
                    // Clears `active` and `auth` before dismissing. The dismiss listener then
                    // skips `cancelAttempt`, so `onCancel` is not called for an approved code.
                    stopTimers()
                    status.text = "$service connected."
                    active = false
                    auth = null
                    dialog?.dismiss()
                    onConnected()
                } else if (pollTask === task) {
                    schedulePoll(generation, currentAuth.intervalSeconds * 1_000L)
                }
            }
        }
        // `pollTask` is recorded before posting, so `pollNow` or `stopTimers` can remove this
        // exact task.
        pollTask = task; handler.postDelayed(task, delay)
    }

    /** Checks an already-approved code immediately instead of waiting for the next poll. */
    fun pollNow() {
        // Does nothing before a code is shown or after the attempt ended.
        if (!active || auth == null) return
        pollTask?.let(handler::removeCallbacks)
        // Uses the current attempt number, so the poll is dropped if a new attempt starts
        // meanwhile. The pending poll is removed first, and a poll already running schedules no
        // follow-up, so two polls do not run in parallel.
        schedulePoll(attempt, 0)
    }

    /**
     * Connection trouble, server errors and anything that is not an API error
     * retry on the normal interval; other API errors end the attempt.
     */
    private val Exception.isTransient: Boolean
        get() = this !is ApiException || code == 0 || code >= 500

    private fun fail(error: Exception) {
        // Once inactive, late failures are ignored so they cannot overwrite the final screen.
        if (!active) return
        // Bumps `attempt`, so any poll or request still in flight for this code is discarded when
        // it returns.
        cancelAttempt()
        spinner.visibility = View.GONE
        address.visibility = View.GONE; code.visibility = View.GONE
        qr.visibility = View.GONE
        message.text = "$service could not connect"
        message.setTextColor(Color.rgb(255, 185, 170))
        // API errors show their own message when it is not blank. `IllegalStateException` is
        // treated as a storage problem, and anything else as a connection problem.
        status.text = when (error) {
            is ApiException -> error.message?.takeIf(String::isNotBlank) ?: "No activation code was received. Check your connection, then choose Retry."
            is IllegalStateException -> "Saved account settings could not be read or saved. Open account settings and try again."
            else -> "An activation code could not be requested. Check your connection and choose Retry."
        }
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = View.VISIBLE
        dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.visibility =
            if (configure != null) View.VISIBLE else View.GONE
        // Focus moves to Retry so it can be chosen right away with keys or a remote.
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    // Work runs on the executor. The result or exception is posted back to the main thread and is
    // delivered only if the generation is still current there. If `execute` itself throws,
    // `onFailure` runs at once on the calling thread.
    private fun <T> submit(generation: Int, work: () -> T, onFailure: (Exception) -> Unit = ::fail, done: (T) -> Unit) {
        try { executor.execute {
            // Skips the work entirely when the attempt ended before the executor got to it.
            if (!current(generation)) return@execute
            try { val result = work(); handler.post { if (current(generation)) done(result) } }
            catch (error: Exception) { handler.post { if (current(generation)) onFailure(error) } }
        } } catch (error: RuntimeException) { if (current(generation)) onFailure(error) }
    }

    // Always calls `onCancel`, passing the code that was pending or null, and clears `auth` first
    // so the code is handed over only once.
    private fun cancelAttempt() { attempt++; stopTimers(); val pending = auth?.also { auth = null }; onCancel(pending) }

    private fun stopTimers() {
        pollTask?.let(handler::removeCallbacks); pollTask = null
        tickTask?.let(handler::removeCallbacks); tickTask = null
    }

    // Also false once the activity is finishing or destroyed, so no callback touches dead views.
    private fun current(generation: Int) =
        active && generation == attempt && !activity.isFinishing && !activity.isDestroyed

    private fun label(size: Int) = TextView(activity).apply { textSize = size.toFloat(); setTextColor(Color.WHITE) }
    private fun params(top: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(top) }
    // Converts to pixels and truncates. For example, at density 2.0, `dp(150)` is 300.
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    /** Generates the QR code bitmap locally. */
    @Throws(WriterException::class)
    private fun qrBitmap(content: String, size: Int): Bitmap {
        // A margin of 1 module keeps the quiet zone small so the code fills more of the view.
        val matrix = QRCodeWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(EncodeHintType.MARGIN to 1)
        )
        val width = matrix.width
        val height = matrix.height
        // Row-major fill: index `i` maps to x = `i % width`, y = `i / width`. With width 300,
        // index 301 is (1, 1).
        val pixels = IntArray(width * height) { index ->
            if (matrix.get(index % width, index / width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** Copies the user code to the clipboard so it can be pasted on the activation page. */
    private fun copyCode(value: String) {
        // The clip label carries the service name; only the user code is placed on the clipboard.
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("$service code", value))
        // Android 13+ confirms clipboard writes inside the system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Older versions give no system feedback for a clipboard write, so a toast confirms
            // the copy.
            Toast.makeText(activity, "Code copied", Toast.LENGTH_SHORT).show()
        }
    }

    private companion object {
        /**
         * Side of the QR code in dp, used both for the view size and for the encoded bitmap.
         */
        const val QR_DP = 150
    }
}
