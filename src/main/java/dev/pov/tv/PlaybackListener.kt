/*
 * Relays ExoPlayer events for one player instance into the shared InAppPlaybackSession state, and
 * every callback first checks isCurrent so events from a replaced player are dropped. Track and
 * play-state changes run the video compatibility check first, and when it returns true the
 * callback stops there. Pauses, suppression, readiness and the end of playback save progress
 * locally and sync a start, pause or stop marker, and most callbacks finish with notifyChanged.
 * Errors are either retried quietly a limited number of times or recorded, which pauses playback
 * and stops the checkpoint.
 */
package dev.pov.tv

import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import dev.pov.tv.data.LastPlayedLinks
import dev.pov.tv.data.SecureStore

class PlaybackListener(private val exo: ExoPlayer) : Player.Listener {

    /**
     * Only cue events matter here, and the cues are repositioned by SubtitlePreferences before
     * being handed to the view rather than shown as delivered.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        if (!InAppPlaybackSession.isCurrent(exo)) return
        if (!events.contains(Player.EVENT_CUES)) return
        val playerView = InAppPlaybackSession.targetView?.get() ?: return
        val view = playerView.subtitleView ?: return
        view.setCues(SubtitlePreferences(playerView.context).positionedCues(player.currentCues.cues))
    }

    override fun onTracksChanged(tracks: Tracks) {
        if (!InAppPlaybackSession.isCurrent(exo)) return
        if (InAppPlaybackSession.enforceVideoCompatibility(exo, tracks)) return
        InAppPlaybackSession.preferFullSubtitles(exo, tracks)
        InAppPlaybackSession.findMissingSubtitles(exo, tracks)
        InAppPlaybackSession.notifyChanged()
    }

    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
        if (!InAppPlaybackSession.isCurrent(exo)) return
        InAppPlaybackSession.notifyChanged()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (!InAppPlaybackSession.isCurrent(exo)) return
        if (isPlaying && InAppPlaybackSession.enforceVideoCompatibility(exo)) return
        InAppPlaybackSession.targetView?.get()?.keepScreenOn = isPlaying
        // Progress is saved and synced only once the duration is known, so a start while the
        // duration is unknown (not positive) sends nothing.
        if (isPlaying && exo.duration > 0) {
            InAppPlaybackSession.saveLocal()
            InAppPlaybackSession.sync("start")
        }
        InAppPlaybackSession.notifyChanged()
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        if (!InAppPlaybackSession.isCurrent(exo)) return
        if (playWhenReady && InAppPlaybackSession.enforceVideoCompatibility(exo)) return
        if (!InAppPlaybackSession.backgroundPause && !playWhenReady && reason != Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
            // A pause not caused by backgrounding or focus loss cancels the pending resume.
            InAppPlaybackSession.resumeAfterBackground = false
        }
        // A pause at the end is left to the STATE_ENDED branch of onPlaybackStateChanged, which
        // sends stop instead of pause.
        if (!playWhenReady && exo.playbackState != Player.STATE_ENDED && exo.duration > 0) {
            InAppPlaybackSession.saveLocal()
            InAppPlaybackSession.sync("pause")
        }
        InAppPlaybackSession.notifyChanged()
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        if (!InAppPlaybackSession.isCurrent(exo)) return
        // Suppression is treated as a pause for saving and syncing, even though playWhenReady
        // itself has not changed.
        if (playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE && exo.duration > 0) {
            InAppPlaybackSession.saveLocal()
            InAppPlaybackSession.sync("pause")
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (!InAppPlaybackSession.isCurrent(exo)) return
        if (state != Player.STATE_ENDED && InAppPlaybackSession.enforceVideoCompatibility(exo)) return
        // Reaching READY resets the quiet retry count, so each later recovery gets a fresh budget
        // of MAX_QUIET_RETRIES.
        if (state == Player.STATE_READY) InAppPlaybackSession.quietRetries = 0
        // The last-played link is saved once, when playback first becomes ready;
        // a failure to store it is ignored.
        val lastIdentity = InAppPlaybackSession.identity
        val lastAccount = InAppPlaybackSession.playbackAccount
        if (state == Player.STATE_READY && !InAppPlaybackSession.lastLinkSaved) {
            InAppPlaybackSession.lastLinkSaved = true
            if (lastIdentity != null && lastAccount != null) {
                runCatching {
                    // application!! throws if it is unset, but runCatching swallows that the same
                    // way as any other storage failure.
                    val store = SecureStore(InAppPlaybackSession.application!!)
                    LastPlayedLinks(store).save(lastIdentity, InAppPlaybackSession.sourceUrl, InAppPlaybackSession.sourceKey, InAppPlaybackSession.debridService, lastAccount, InAppPlaybackSession.mediaName, InAppPlaybackSession.mediaSize, InAppPlaybackSession.sourceHeaders)
                }
            }
        }

        // Apply a remote resume percentage once the duration is known.
        if (state == Player.STATE_READY && InAppPlaybackSession.remotePercent > 0 && exo.duration > 0) {
            // Example: a duration of 3,600,000 ms and a remotePercent of 25.0 give a target of
            // 900,000 ms. The percent is cleared before seeking, so the READY that may follow the
            // seek does not seek again.
            val target = (exo.duration * InAppPlaybackSession.remotePercent / 100).toLong()
            InAppPlaybackSession.remotePercent = 0.0
            exo.seekTo(target)
        }

        if (state == Player.STATE_ENDED) {
            InAppPlaybackSession.saveLocal()
            InAppPlaybackSession.sync("stop")
            InAppPlaybackSession.volumeBoost.resetGain()
            InAppPlaybackSession.targetView?.get()?.keepScreenOn = false
            // Cancels the periodic checkpoint callback now that playback has ended.
            InAppPlaybackSession.handler.removeCallbacks(InAppPlaybackSession.checkpoint)
        }
        InAppPlaybackSession.notifyChanged()
    }

    override fun onPlayerError(failure: PlaybackException) {
        if (!InAppPlaybackSession.isCurrent(exo)) return
        val foregroundRecent = SystemClock.elapsedRealtime() - InAppPlaybackSession.foregroundAt < InAppPlaybackSession.QUIET_RETRY_WINDOW_MS
        // Network failures are retried quietly a few times while in the background
        // or shortly after returning to the foreground.
        val quietRetryPending = InAppPlaybackSession.isNetworkFailure(failure) &&
            InAppPlaybackSession.error == null &&
            InAppPlaybackSession.quietRetries < InAppPlaybackSession.MAX_QUIET_RETRIES &&
            (InAppPlaybackSession.inBackground || foregroundRecent)
        if (quietRetryPending) {
            InAppPlaybackSession.quietRetries++
            InAppPlaybackSession.saveLocal()
            // Retry in place while in the foreground; in the background, mark the retry as pending.
            if (InAppPlaybackSession.inBackground) {
                InAppPlaybackSession.networkRetryPending = true
            } else {
                // The delayed retry checks again that this player is still current and still
                // failed, and that no error was recorded in the meantime, so a stale post does
                // nothing.
                InAppPlaybackSession.handler.postDelayed({
                    if (InAppPlaybackSession.isCurrent(exo) && exo.playerError != null && InAppPlaybackSession.error == null) { exo.prepare(); exo.play() }
                }, InAppPlaybackSession.QUIET_RETRY_DELAY_MS)
            }
            InAppPlaybackSession.notifyChanged()
            return
        }

        // A recorded VideoCompatibilityException is not overwritten by a later player failure.
        if (InAppPlaybackSession.error !is VideoCompatibilityException) {
            InAppPlaybackSession.error = failure
        }
        InAppPlaybackSession.saveLocal()
        InAppPlaybackSession.sync("pause")
        // The failure path pauses playback, resets the volume boost gain and cancels the
        // checkpoint, matching the ended branch of onPlaybackStateChanged.
        exo.pause()
        InAppPlaybackSession.volumeBoost.resetGain()
        InAppPlaybackSession.handler.removeCallbacks(InAppPlaybackSession.checkpoint)
        InAppPlaybackSession.notifyChanged()
    }
}
