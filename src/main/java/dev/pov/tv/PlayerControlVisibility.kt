/*
 * Auto-hides a PlayerView's controller after a timeout, but only while the player is set to play
 * and is neither idle nor ended. The Binding's visibility listener restarts the timer when the
 * controller appears and cancels it when the controller goes. start() and stop() turn hiding on
 * and off, and release() also detaches the listener.
 */
package dev.pov.tv

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

object PlayerControlVisibility {

    class Binding(private val view: PlayerView) {
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Cleared by stop(); both the hide task and schedule() check it, so nothing is hidden
         * while stopped.
         */
        private var active = true
        private var lastInteractionAt = SystemClock.elapsedRealtime()

        var visibilityChanged: (() -> Unit)? = null

        /**
         * The conditions are checked again when the task runs, since playback may have paused
         * after it was posted.
         */
        private val hide = Runnable {
            if (active && shouldAutoHide()) view.hideController()
        }

        init {
            view.setControllerAnimationEnabled(false)
            view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
            view.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
                if (visibility == View.VISIBLE) {
                    lastInteractionAt = SystemClock.elapsedRealtime()
                    schedule()
                } else {
                    handler.removeCallbacks(hide)
                }
                visibilityChanged?.invoke()
            })
            refreshPlaybackState()
        }

        fun start() {
            active = true
            lastInteractionAt = SystemClock.elapsedRealtime()
            refreshPlaybackState()
        }

        fun stop() {
            active = false
            handler.removeCallbacks(hide)
        }

        fun release() {
            stop()
            view.setControllerVisibilityListener(null as PlayerView.ControllerVisibilityListener?)
        }

        fun dismiss() {
            handler.removeCallbacks(hide)
            view.hideController()
        }

        fun show() {
            lastInteractionAt = SystemClock.elapsedRealtime()
            view.showController()
            schedule()
        }

        /**
         * Only extends the timeout of a fully shown controller; it never brings the controller
         * back.
         */
        fun userInteraction() {
            if (view.isControllerFullyVisible) {
                lastInteractionAt = SystemClock.elapsedRealtime()
                schedule()
            }
        }

        /**
         * Reschedules from the last interaction, so pausing cancels a pending hide and resuming
         * restarts it.
         */
        fun refreshPlaybackState() {
            schedule()
        }

        private fun shouldAutoHide(): Boolean {
            val player = view.player ?: return false
            return player.playWhenReady &&
                player.playbackState != Player.STATE_ENDED &&
                player.playbackState != Player.STATE_IDLE
        }

        private fun schedule() {
            handler.removeCallbacks(hide)
            if (!active || !view.isControllerFullyVisible || !shouldAutoHide()) return
            // A timeout of zero or less falls back to 4000 ms. E.g. with 4000 and the last
            // interaction 1500 ms ago, the hide is posted for 2500 ms; once overdue, it is posted
            // for 1 ms.
            val timeout = view.controllerShowTimeoutMs.takeIf { it > 0 } ?: 4000
            val remaining = (timeout - (SystemClock.elapsedRealtime() - lastInteractionAt)).coerceAtLeast(1L)
            handler.postDelayed(hide, remaining)
        }
    }

    fun bind(playerView: PlayerView): Binding = Binding(playerView)
}
