/*
 * Keeps one process-wide ExoPlayer session that outlives the activities showing it. start builds
 * the player from an intent, or from a Bundle written by saveState. It also wires a MediaSession
 * and a PlaybackListener. stopInternal reports final progress, then releases everything and clears
 * the source fields. A PlayerView gets the player through surfaceAttachment only once its surface
 * is usable, and foregroundGate pauses on background and resumes on return. Progress goes to local
 * history through saveLocal and to the selected tracker through sync, which queues in an outbox
 * and reports on a single worker thread; every state change fans out through notifyChanged.
 */
package dev.pov.tv

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.ui.PlayerView
import dev.pov.tv.data.ExternalSubtitles
import dev.pov.tv.data.PlaybackIdentity
import dev.pov.tv.data.SecureStore
import dev.pov.tv.data.SimklApi
import dev.pov.tv.data.Tracker
import dev.pov.tv.data.Trackers
import dev.pov.tv.data.WeTrakrApi
import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * A single object, so every caller sees the same player. initialize must have run before
 * saveLocal, sync or findMissingSubtitles touch the lateinit stores; start calls it itself.
 */
object InAppPlaybackSession {
    internal const val QUIET_RETRY_WINDOW_MS = 15000L
    internal const val QUIET_RETRY_DELAY_MS = 1500L
    internal const val MAX_QUIET_RETRIES = 3
    internal const val MIN_SERVER_SIZE = 52428800L
    /**
     * Secure-store key whose value findMissingSubtitles passes to the online subtitle search.
     */
    const val WYZIE_KEY = "subtitles.wyzie_key"

    /**
     * Non-null once initialize has run, and it is also what makes initialize run only once.
     */
    internal var application: Application? = null
    private lateinit var history: PlaybackStore
    private lateinit var secureStore: SecureStore
    private lateinit var weTrakrApi: WeTrakrApi
    private lateinit var simklApi: SimklApi
    /**
     * One outbox per tracker, so entries queued for one never mix with the other's.
     */
    private lateinit var weTrakrOutbox: PlaybackStore
    private lateinit var simklOutbox: PlaybackStore
    /**
     * A getter, so it is re-read on every use: switching the tracker in the secure store affects
     * the next sync without restarting playback.
     */
    private val simklSelected: Boolean
        get() = Trackers.selected(secureStore) == "simkl"
    private val selectedTracker: Tracker
        get() = if (simklSelected) simklApi else weTrakrApi
    private val selectedOutbox: PlaybackStore
        get() = if (simklSelected) simklOutbox else weTrakrOutbox
    /**
     * Insertion-ordered and duplicate-free: the same lambda added twice is called once per change,
     * in the order it was first added.
     */
    private val listeners = LinkedHashSet<() -> Unit>()
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Volatile so a write on one thread is visible to reads on any other.
     */
    @Volatile internal var decodeForSpeed = false
    @Volatile internal var encodedOutput = false
    /**
     * True only while a non-1x speed forced the audio renderer off passthrough; setPlaybackSpeed
     * reads it to know a reopen is due when returning to 1x.
     */
    private var passthroughParked = false

    /**
     * Volume-boost work is posted to the main thread, and each state change triggers
     * notifyChanged.
     */
    internal val volumeBoost = SessionVolumeBoost(
        dispatchToMain = { task -> handler.post(task) },
        onStateChanged = { notifyChanged() }
    )

    internal var player: ExoPlayer? = null
        private set
    val playerOrNull get() = player
    var mediaSize: Long? = null
        internal set
    internal var sourceUrl = ""
    internal var sourceKey = ""
    internal var sourceHeaders: Map<String, String> = emptyMap()
    var title = ""
    var mediaName = ""
    internal var identity: PlaybackIdentity? = null
    internal val playbackIdentity get() = identity
    var debridService: String? = null
        private set
    internal var playbackAccount: String? = null
    internal var lastLinkSaved = false
    internal var remotePercent = 0.0
    private var mediaSession: MediaSession? = null
    /**
     * currentSession yields null while releasing, so a pending attach cannot bind a player being
     * torn down. isReady is false unless the video surface is a SurfaceView with a valid surface
     * in a visible, attached window.
     */
    private val surfaceAttachment = SurfaceReadyAttachment<ExoPlayer, PlayerView>(
        currentSession = { player?.takeIf { !releasing } },
        isReady = { view ->
            view.isAttachedToWindow &&
                view.isShown &&
                view.windowVisibility == View.VISIBLE &&
                (view.videoSurfaceView as? SurfaceView)?.holder?.surface?.isValid == true
        },
        observeReadiness = { view, ready -> observeSurfaceReadiness(view, ready) },
        attach = { exo, view ->
            val previous = targetView?.get()
            if (previous === view) {
                // Same view again: reassign only when it no longer holds this player.
                if (view.player != exo) view.player = exo
            } else {
                // Moves the player from the previous view, which may be null, to the new one.
                PlayerView.switchTargetView(exo, previous, view)
            }
            previous?.keepScreenOn = false
            targetView = WeakReference(view)
            SubtitlePreferences(view.context).applyTo(view)
            view.keepScreenOn = exo.isPlaying
            notifyChanged()
        }
    )
    /**
     * Weak, so the session never keeps a destroyed activity's view alive; get() can return null.
     */
    internal var targetView: WeakReference<PlayerView>? = null
    /**
     * One thread, so tracker reports run one at a time in the order sync queued them.
     */
    private val syncWorker = Executors.newSingleThreadExecutor()
    /**
     * Set by stopInternal and cleared by start; isCurrent and currentSession both check it.
     */
    internal var releasing = false
    var error: PlaybackException? = null
        internal set
    private var subtitlesChecked = false
    private var externalSubtitlesChecked = false
    /**
     * Together with lastSyncAt, this drops a repeat of the same sync action within 3 seconds.
     */
    private var lastSyncAction = ""
    private var lastSyncAt = 0L
    internal val checkpoint = CheckpointRunnable()
    /**
     * Both pause and resume run 350 ms after being posted. pause records whether to resume later:
     * only if the player was set to play, had not ended and had no error. backgroundPause is true
     * only during the pause() call, and the checkpoint is stopped while in the background.
     */
    internal val foregroundGate = PlaybackForegroundGate(
        postDelayed = { runnable -> handler.postDelayed(runnable, 350L) },
        cancel = { runnable -> handler.removeCallbacks(runnable) },
        pause = {
            val exo = player
            resumeAfterBackground = exo != null &&
                exo.playWhenReady &&
                exo.playbackState != Player.STATE_ENDED &&
                exo.playerError == null &&
                error == null
            backgroundPause = true
            exo?.pause()
            backgroundPause = false
            inBackground = true
            handler.removeCallbacks(checkpoint)
        },
        resume = {
            inBackground = false
            foregroundAt = SystemClock.elapsedRealtime()
            val exo = player
            if (exo != null && networkRetryPending) {
                // The flag is cleared before prepare, so a pending network retry runs once, on
                // return.
                networkRetryPending = false
                exo.prepare()
            }
            if (
                resumeAfterBackground &&
                error == null &&
                player?.playerError == null &&
                player?.playbackState != Player.STATE_ENDED
            ) {
                // Resumes only if pause recorded it and no error or end state appeared in the
                // meantime.
                player?.play()
            }
            resumeAfterBackground = false
            restartCheckpoint()
        }
    )

    /**
     * Elapsed-realtime stamp of the last return to the foreground.
     */
    internal var foregroundAt = 0L
    internal var networkRetryPending = false
    internal var quietRetries = 0
    internal var resumeAfterBackground = false
    internal var backgroundPause = false
    internal var inBackground = false

    fun hasActive() = player != null
    /**
     * Returns "" instead of throwing when called before initialize.
     */
    internal fun secureValue(key: String) = if (::secureStore.isInitialized) secureStore.get(key) else ""

    /**
     * Matches Media3 codes 2000 through 2002 (unspecified IO, connection failed, connection
     * timeout) plus the generic timeout. Later IO codes, such as a bad HTTP status, are not
     * network failures.
     */
    internal fun isNetworkFailure(failure: PlaybackException) =
        failure.errorCode in PlaybackException.ERROR_CODE_IO_UNSPECIFIED..PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
            failure.errorCode == PlaybackException.ERROR_CODE_TIMEOUT

    /**
     * Idempotent; the context is narrowed to its Application so no activity is held.
     */
    fun initialize(context: Context) {
        if (application != null) return
        val app = context.applicationContext as Application
        application = app
        history = PlaybackStore(app)
        secureStore = SecureStore(app)
        weTrakrApi = WeTrakrApi(secureStore)
        simklApi = SimklApi(secureStore)
        weTrakrOutbox = PlaybackStore(app, Trackers.outboxKey("wetrakr"))
        simklOutbox = PlaybackStore(app, Trackers.outboxKey("simkl"))
        // Registered once, thanks to the early return above.
        app.registerActivityLifecycleCallbacks(ForegroundLifecycleCallbacks())
    }

    fun addListener(listener: () -> Unit) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    /**
     * Returns false and leaves any current session untouched when the URL is rejected. Otherwise
     * it silently stops the old session and rebuilds from scratch. Values in state, as written by
     * saveState, take priority over intent extras.
     */
    internal fun start(context: Context, intent: Intent, state: Bundle? = null): Boolean {
        initialize(context)
        val url = intent.getStringExtra("url").orEmpty()
        val uri = try { Uri.parse(url) } catch (e: RuntimeException) { null }
        val userInfo = uri?.userInfo
        if (uri == null || uri.scheme != "https" && uri.scheme != "http" || uri.host.isNullOrBlank() || userInfo != null) return false
        // notify=false because notifyChanged runs at the end, once the new player exists.
        stopInternal(notify = false)
        sourceUrl = url
        sourceKey = intent.getStringExtra("key").orEmpty()
        // Malformed or missing headers JSON yields no headers rather than failing start.
        sourceHeaders = runCatching {
            (JSONObject(intent.getStringExtra("headers") ?: "{}")).run {
                keys().asSequence().associateWith { getString(it) }
            }
        }.getOrDefault(emptyMap())
        playbackAccount = state?.getString("playback_account") ?: intent.getStringExtra("playback_account")
        lastLinkSaved = false
        debridService = PlaybackDebrid.normalize(state?.getString("debrid_service") ?: intent.getStringExtra("debrid_service"))
        title = intent.getStringExtra("title").orEmpty()
        // On a restore, subtitlesChecked is already true, so preferFullSubtitles cannot replace
        // the restored track selection.
        if (state == null) SubtitleSync.reset()
        subtitlesChecked = state != null
        externalSubtitlesChecked = false
        // Capped at 4000 characters.
        mediaName = intent.getStringExtra("media_name").orEmpty().take(4000)
        // A zero or negative size becomes null.
        mediaSize = intent.getLongExtra("media_size", 0L).takeIf { it > 0L }
        // Bad identity JSON gives a null identity, which turns off sync and online subtitle
        // fetching for this session.
        identity = try {
            intent.getStringExtra("identity")?.let { PlaybackIdentity.fromJson(JSONObject(it)) }
        } catch (e: Exception) {
            null
        }
        // Only on a fresh start, so a restore does not repeat these history and tracker calls.
        if (state == null) {
            history.show(sourceKey, identity)
            identity?.let(selectedTracker::allowPlayback)
        }
        // Saved position, else the intent's resume value, clamped to zero.
        val startPosition = (state?.getLong("position")
            ?: intent.getLongExtra("resume", 0L)).coerceAtLeast(0L)
        // resume_percent counts only when no resume position was given. Example: resume 0 with
        // resume_percent 42.5 gives 42.5; resume 60000 gives 0.0.
        val restoredPercent = state?.getDouble("remotePercent")
            ?: if (startPosition == 0L) intent.getDoubleExtra("resume_percent", 0.0) else 0.0
        // NaN, infinite or out-of-range values fall back to 0.0; for example, 120.0 becomes 0.0.
        remotePercent = restoredPercent.takeIf {
            it.isFinite() && it in 0.0..100.0
        } ?: 0.0
        val playWhenReady = if (state != null) {
            state.getBoolean("playWhenReady", true)
        } else {
            intent.getBooleanExtra("playWhenReady", true)
        }
        // A bundle that fails to parse is ignored, and the stored preferences apply instead.
        @Suppress("DEPRECATION")
        val savedTracks = state?.let {
            try {
                it.getBundle("tracks")?.let { bundle -> TrackSelectionParameters.fromBundle(bundle) }
            } catch (e: RuntimeException) {
                null
            }
        }
        // Per-session flags are reset before the new player can fire any callback.
        releasing = false
        error = null
        decodeForSpeed = false
        encodedOutput = false
        passthroughParked = false
        lastSyncAction = ""
        lastSyncAt = 0L
        val processor = volumeBoost.createAudioProcessor()
        // The transfer listener is bound to this URL, the intent headers go on every request,
        // audio focus is handled, noisy-audio events pause playback, and seeks move by 10 seconds.
        val exo = ExoPlayer.Builder(
            application!!,
            PcmRenderersFactory(processor, application!!)
        )
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(
                        application!!,
                        DefaultHttpDataSource.Factory()
                            .setAllowCrossProtocolRedirects(true)
                            .setTransferListener(sizeFromServer(sourceUrl))
                            .setDefaultRequestProperties(sourceHeaders)
                    )
                )
            )
            .setLoadControl(ReadAheadPreferences(application!!).loadControl())
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .setSeekBackIncrementMs(10_000L)
            .setSeekForwardIncrementMs(10_000L)
            .build()
        // Assigned before the listener and media session are built, so isCurrent(exo) holds for
        // their callbacks.
        player = exo
        exo.apply {
            // Subtitle preferences are applied first, then audio; restored parameters replace both
            // entirely.
            trackSelectionParameters = SubtitlePreferences(application!!).trackParameters(trackSelectionParameters)
            trackSelectionParameters = AudioPreferences(application!!).trackParameters(trackSelectionParameters)
            savedTracks?.let { trackSelectionParameters = it }
            // Immutable, request code 0, and opens MainActivity when the media session is tapped.
            val openPlayer = PendingIntent.getActivity(
                application!!,
                0,
                Intent(application!!, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            mediaSession = MediaSession.Builder(application!!, this)
                .setSessionActivity(openPlayer)
                .build()
            addListener(PlaybackListener(this))
            setMediaItem(MediaItem.Builder().setUri(url).setMediaMetadata(MediaMetadata.Builder().setTitle(title).build()).build())
            // The seek comes before prepare, so loading starts at the resume point.
            seekTo(startPosition)
            prepare()
            this.playWhenReady = playWhenReady
        }
        restartCheckpoint()
        notifyChanged()
        return true
    }

    /**
     * True only for a live player with the same URL and key.
     */
    internal fun matches(intent: Intent) = player != null &&
        sourceUrl == intent.getStringExtra("url").orEmpty() &&
        sourceKey == intent.getStringExtra("key").orEmpty()

    /**
     * Merges the current audio preference into the live parameters, keeping other selections.
     */
    fun refreshAudioLanguage() {
        val app = application ?: return
        val exo = player ?: return
        exo.trackSelectionParameters = AudioPreferences(app)
            .trackParameters(exo.trackSelectionParameters)
    }

    fun refreshSubtitleLanguage() {
        val app = application ?: return
        val exo = player ?: return
        exo.trackSelectionParameters = SubtitlePreferences(app)
            .trackParameters(exo.trackSelectionParameters)
    }

    fun refreshSubtitleStyle() {
        val view = targetView?.get() ?: return
        SubtitlePreferences(view.context).applyTo(view)
    }

    /**
     * The subtitle style is applied even with no player. A view already bound only refreshes
     * keepScreenOn; any other view waits in surfaceAttachment until its surface is ready.
     */
    fun attachPlayerView(view: PlayerView) {
        SubtitlePreferences(view.context).applyTo(view)
        val exo = player
        if (exo == null) {
            view.player = null
            return
        }
        if (targetView?.get() === view && view.player === exo) {
            view.keepScreenOn = exo.isPlaying
            return
        }
        surfaceAttachment.request(exo, view)
    }

    /**
     * Cancels any pending attach first. targetView is cleared only when it is this view, so
     * detaching a stale view keeps the current one.
     */
    fun detachPlayerView(view: PlayerView) {
        surfaceAttachment.cancel(view)
        if (targetView?.get() === view) targetView = null
        if (view.player != null) view.player = null
        view.keepScreenOn = false
    }

    /**
     * A compatibility error cannot be retried, so listeners are only told to redraw.
     */
    fun retry() {
        val exo = player ?: return
        if (error is VideoCompatibilityException) {
            notifyChanged()
            return
        }
        error = null
        exo.prepare()
        exo.play()
        restartCheckpoint()
        notifyChanged()
    }

    fun stop() = stopInternal(notify = true)

    /**
     * Progress is saved and synced before anything is released, because both read the player.
     */
    private fun stopInternal(notify: Boolean) {
        player?.let { exo ->
            saveLocal()
            if (exo.playbackState != Player.STATE_ENDED) {
                // Example: 96 of 120 minutes is 0.8, so "stop"; 95 minutes gives "pause". Duration
                // 0 always gives "pause".
                sync(if (exo.duration > 0L && exo.currentPosition.toDouble() / exo.duration >= 0.8) "stop" else "pause")
            }
        }
        // Set before cancelAll, so currentSession returns null for any attach still in flight.
        releasing = true
        surfaceAttachment.cancelAll()
        handler.removeCallbacks(checkpoint)
        resumeAfterBackground = false
        networkRetryPending = false
        quietRetries = 0
        volumeBoost.close()
        targetView?.get()?.apply {
            player = null
            keepScreenOn = false
        }
        targetView = null
        // The session is released before the player it wraps.
        mediaSession?.release()
        mediaSession = null
        player?.release()
        player = null
        sourceUrl = ""
        sourceKey = ""
        sourceHeaders = emptyMap()
        title = ""
        mediaName = ""
        mediaSize = null
        identity = null
        debridService = null
        playbackAccount = null
        lastLinkSaved = false
        remotePercent = 0.0
        error = null
        if (notify) notifyChanged()
    }

    /**
     * Writes the same keys start reads back. playWhenReady is saved as false for an ended player,
     * so a restore does not restart it.
     */
    internal fun saveState(out: Bundle) {
        val exo = player ?: return
        out.putLong("position", exo.currentPosition.coerceAtLeast(0L))
        out.putString("debrid_service", debridService)
        out.putString("playback_account", playbackAccount)
        out.putBoolean("playWhenReady", exo.playWhenReady && exo.playbackState != Player.STATE_ENDED)
        out.putDouble("remotePercent", remotePercent)
        @Suppress("DEPRECATION")
        out.putBundle("tracks", exo.trackSelectionParameters.toBundle())
    }

    /**
     * Rebuilds the extras start reads, plus reuse_session, with the live position as resume.
     */
    internal fun currentIntent(context: Context): Intent? {
        val exo = player ?: return null
        return Intent(context, PlayerActivity::class.java).putExtra("reuse_session", true)
            .putExtra("url", sourceUrl)
            .putExtra("title", title)
            .putExtra("key", sourceKey)
            .putExtra("headers", JSONObject(sourceHeaders).toString())
            .putExtra("media_name", mediaName)
            .putExtra("media_size", mediaSize ?: 0L)
            .putExtra("debrid_service", debridService)
            .putExtra("playback_account", playbackAccount)
            .putExtra("resume", exo.currentPosition)
            .putExtra("resume_percent", remotePercent)
            .putExtra("playWhenReady", exo.playWhenReady)
            .apply { identity?.let { putExtra("identity", it.toJson().toString()) } }
    }

    /**
     * Listeners are told after the gain is applied, and the resulting state is returned.
     */
    internal fun setVolumeBoostGain(gainDb: Int): VolumeBoostState {
        val state = volumeBoost.setGain(gainDb)
        notifyChanged()
        return state
    }

    /**
     * Example: with encodedOutput true, choosing 1.5x parks passthrough and reopens the audio
     * renderer. Returning to 1.0x reopens it again because passthroughParked was set. With
     * encodedOutput false, 1.5x changes only the speed.
     */
    internal fun setPlaybackSpeed(speed: Float) {
        val exo = player ?: return
        val decode = speed != 1f
        decodeForSpeed = decode
        // Audio passthrough can't be sped up, so the audio renderer is briefly
        // disabled to reopen it as decoded output (and back again at normal speed).
        val reopen: Boolean
        if (decode) {
            reopen = encodedOutput
            if (reopen) passthroughParked = true
        } else {
            reopen = passthroughParked
            passthroughParked = false
        }
        if (reopen) {
            val saved = exo.trackSelectionParameters
            exo.trackSelectionParameters = saved.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .build()
            // Restored on a later main-loop turn, so the disabled state is applied first.
            // isCurrent keeps a replaced player untouched.
            handler.post { if (isCurrent(exo)) exo.trackSelectionParameters = saved }
        }
        exo.setPlaybackSpeed(speed)
        notifyChanged()
    }

    /**
     * False once stopping has begun or another player took over.
     */
    internal fun isCurrent(exo: ExoPlayer) = !releasing && player === exo

    private fun sizeFromServer(playing: String) = MediaSizeTransferListener(playing)

    // Fetches online subtitles once per source when no embedded full track
    // matches one of the preferred languages.
    internal fun findMissingSubtitles(exo: ExoPlayer, tracks: Tracks) {
        // Cleared only by start, so at most one lookup per source.
        if (externalSubtitlesChecked) return
        // Returns before setting the flag, so an early callback without audio or video tracks does
        // not use up the single check.
        if (tracks.groups.none { it.type == C.TRACK_TYPE_VIDEO || it.type == C.TRACK_TYPE_AUDIO }) return
        externalSubtitlesChecked = true
        // The flag is already set, so each return below still counts as the one attempt.
        val app = application ?: return
        val preferences = SubtitlePreferences(app)
        val language = preferences.language
        val current = identity
        if (current == null || !preferences.autoFetch) return
        if (language.isEmpty()) return
        // Skipped for sources that need request headers.
        if (language == "off" || sourceHeaders.isNotEmpty()) return
        // Languages of supported, non-forced text tracks, normalized by ExternalSubtitles.iso3 so
        // they compare in one form.
        val embedded = tracks.groups
            .filter { it.type == C.TRACK_TYPE_TEXT }
            .flatMap { group ->
                (0 until group.length)
                    .filter { group.isTrackSupported(it) }
                    .map { group.getTrackFormat(it) }
            }
            .filterNot {
                (it.selectionFlags and C.SELECTION_FLAG_FORCED) != 0 ||
                    it.label?.contains("forced", ignoreCase = true) == true
            }
            .map { ExternalSubtitles.iso3(it.language.orEmpty()) }
            .toSet()
        // Preferred language plus its fallbacks. Example: if the list holds English and French and
        // the file embeds full French subtitles, nothing is fetched.
        val wanted = AudioPreferences(app).withFallback(language).toList()
        if (wanted.any { ExternalSubtitles.iso3(it) in embedded }) return
        // Captured now, so the main thread can tell later whether the source changed.
        val playing = sourceUrl
        val media = mediaName
        val wyzieKey = secureStore.get(WYZIE_KEY)
        // Tries each language in order, and the first non-empty result wins; a failing lookup
        // counts as none.
        Thread {
            val subtitles = ExternalSubtitles()
            val found = wanted.firstNotNullOfOrNull { lang ->
                runCatching { subtitles.find(current, lang, media, wyzieKey) }
                    .getOrNull()
                    ?.takeIf { it.isNotEmpty() }
            }.orEmpty()
            handler.post {
                // Results are dropped when nothing was found or the player or source changed
                // during the search.
                if (found.isEmpty() || !isCurrent(exo) || sourceUrl != playing) return@post
                val item = exo.currentMediaItem ?: return@post
                Log.i("PovSubtitles", "added ${found.size} online subtitles (${found.first().label})")
                // Several results get numbered labels, such as "English 1" and "English 2"; only
                // the first is marked default.
                val configurations = found.mapIndexed { index, subtitle ->
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.url))
                        .setMimeType(subtitle.mime)
                        .setLanguage(subtitle.language)
                        .setLabel(if (found.size > 1) "${subtitle.label} ${index + 1}" else subtitle.label)
                        .setSelectionFlags(if (index == 0) C.SELECTION_FLAG_DEFAULT else 0)
                        .build()
                }
                // resetPosition is false, so playback continues from the same spot after prepare
                // reloads with the added subtitles.
                exo.setMediaItem(item.buildUpon().setSubtitleConfigurations(configurations).build(), false)
                exo.prepare()
            }
        }.apply {
            // Daemon, so this thread never keeps the process alive.
            isDaemon = true
            name = "pov-subtitles"
            start()
        }
    }

    // When the player picked a forced-only subtitle track on its own, switch to
    // the full track of the same language.
    internal fun preferFullSubtitles(exo: ExoPlayer, tracks: Tracks) {
        // Forced means the forced selection flag or a label containing "forced", in any case.
        fun forced(format: Format) =
            (format.selectionFlags and C.SELECTION_FLAG_FORCED) != 0 ||
                format.label?.contains("forced", ignoreCase = true) == true

        // Runs once per fresh start; the flag is set only once text groups exist.
        if (subtitlesChecked) return
        val textGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
        if (textGroups.isEmpty()) return
        subtitlesChecked = true
        for (group in textGroups) {
            for (index in 0 until group.length) {
                val format = group.getTrackFormat(index)
                // Logs every text track with its support and selection state.
                Log.i(
                    "PovSubtitles",
                    "track lang=${format.language} label=${format.label} flags=${format.selectionFlags} " +
                        "mime=${format.sampleMimeType ?: format.codecs} supported=${group.isTrackSupported(index)} " +
                        "selected=${group.isTrackSelected(index)}"
                )
            }
        }
        val parameters = exo.trackSelectionParameters
        // Text that was turned off or explicitly chosen is left alone.
        if (C.TRACK_TYPE_TEXT in parameters.disabledTrackTypes) return
        if (parameters.overrides.keys.any { it.type == C.TRACK_TYPE_TEXT }) return
        val selected = textGroups.firstNotNullOfOrNull { group ->
            (0 until group.length).firstOrNull { group.isTrackSelected(it) }?.let { group.getTrackFormat(it) }
        }
        // Acts only when the automatically selected track is forced.
        if (selected == null || !forced(selected)) return
        // Takes the first supported non-forced track in the selected language, or in any language
        // when the selected one has none.
        val full = textGroups
            .flatMap { group -> (0 until group.length).map { group to it } }
            .firstOrNull { (group, index) ->
                val format = group.getTrackFormat(index)
                group.isTrackSupported(index) && !forced(format) &&
                    (selected.language == null || format.language == selected.language)
            } ?: return
        Log.i("PovSubtitles", "forced track was chosen; using the full ${selected.language} track instead")
        // Replaces only the text-type override, keeping all other parameters.
        exo.trackSelectionParameters = parameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(full.first.mediaTrackGroup, full.second))
            .build()
    }

    /**
     * ready fires on surface creation, on surface changes and before every draw. The returned
     * lambda unregisters both callbacks. The stored observer may be dead after the view was
     * re-attached, so the view's current observer is used then.
     */
    private fun observeSurfaceReadiness(view: PlayerView, ready: () -> Unit): () -> Unit {
        val holder = (view.videoSurfaceView as? SurfaceView)?.holder
        val surfaceCallback = object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = ready()
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = ready()
            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        }
        val observer = view.viewTreeObserver
        val listener = ViewTreeObserver.OnPreDrawListener {
            ready()
            true
        }
        holder?.addCallback(surfaceCallback)
        observer.addOnPreDrawListener(listener)
        return {
            holder?.removeCallback(surfaceCallback)
            if (observer.isAlive) {
                observer.removeOnPreDrawListener(listener)
            } else {
                view.viewTreeObserver.takeIf { it.isAlive }?.removeOnPreDrawListener(listener)
            }
        }
    }

    /**
     * Reuses an existing compatibility error, or asks VideoPlaybackCompatibility for one; with no
     * issue it returns false and changes nothing. Once error is set, retry refuses and
     * restartCheckpoint posts nothing.
     */
    internal fun enforceVideoCompatibility(exo: ExoPlayer, tracks: Tracks = exo.currentTracks): Boolean {
        val existing = error as? VideoCompatibilityException
        val issue = existing?.issue
            ?: VideoPlaybackCompatibility.issue(tracks, exo.playbackState, exo.videoFormat)
            ?: return false
        if (existing == null) error = VideoCompatibilityException(issue)
        resumeAfterBackground = false
        exo.pause()
        volumeBoost.resetGain()
        targetView?.get()?.keepScreenOn = false
        handler.removeCallbacks(checkpoint)
        notifyChanged()
        return true
    }

    /**
     * Iterates over a copy, so a listener may add or remove listeners while being called.
     */
    internal fun notifyChanged() {
        listeners.toList().forEach { it() }
    }

    /**
     * Removing first keeps at most one checkpoint pending; none is posted after the end or on
     * error.
     */
    private fun restartCheckpoint() {
        handler.removeCallbacks(checkpoint)
        val exo = player ?: return
        if (exo.playbackState == Player.STATE_ENDED) return
        if (error == null) handler.postDelayed(checkpoint, 15_000L)
    }

    /**
     * Skipped for compatibility errors, blank keys and unknown durations. Media3 reports an unset
     * duration as a negative value.
     */
    internal fun saveLocal() {
        if (error is VideoCompatibilityException || sourceKey.isBlank()) return
        val exo = player ?: return
        if (exo.duration <= 0L) return
        try {
            history.save(sourceKey, title, identity, exo.currentPosition.coerceAtLeast(0L), exo.duration)
        } catch (e: Exception) {
            // Saving local progress is best effort.
        }
    }

    // Queues the progress in the tracker outbox, then reports it off the main thread
    // and acknowledges the queued entry once the tracker accepted it.
    internal fun sync(action: String) {
        // Skipped for compatibility errors and for sessions without an identity.
        if (error is VideoCompatibilityException) return
        val current = identity ?: return
        val exo = player ?: return
        if (exo.duration <= 0L || !selectedTracker.scrobblingEnabled()) return
        if (history.isHidden(identity = current)) return
        // Only the selected tracker; if its connection check throws, it counts as not connected.
        val accounts = listOf(selectedTracker).mapNotNull { tracker ->
            try {
                if (tracker.connected()) tracker to tracker.accountRevision() else null
            } catch (e: Exception) {
                null
            }
        }
        if (accounts.isEmpty()) return
        // Example: 30 of 120 minutes gives 25.0; the value is clamped to 0..100.
        val percent = (exo.currentPosition.toDouble() * 100 / exo.duration).coerceIn(0.0, 100.0)
        val now = SystemClock.elapsedRealtime()
        // The same action within 3 seconds is dropped, while a different action always passes.
        if (action == lastSyncAction && now - lastSyncAt < 3000L) return
        lastSyncAction = action
        lastSyncAt = now
        val revision = selectedTracker.scrobbleRevision()
        val queued = accounts.map { (tracker, account) ->
            val outbox = selectedOutbox
            val id = try {
                // "start" is reported but never queued, so it has no id to acknowledge.
                if (action == "start") null
                else outbox.queue(current, percent, action, account, scrobbleRevision = revision)
            } catch (e: Exception) {
                null
            }
            Triple(tracker, account, outbox to id)
        }
        // Hidden state is re-read on the worker thread, and a read failure counts as hidden, so
        // nothing is sent.
        syncWorker.execute {
            for ((tracker, account, pending) in queued) {
                val hidden = try {
                    history.isHidden(identity = current)
                } catch (e: Exception) {
                    true
                }
                if (hidden) continue
                try {
                    val (outbox, id) = pending
                    // The queued entry is acknowledged only when the tracker returned true and an
                    // entry was queued.
                    if (tracker.progressForAccount(current, percent, action, account, revision) && id != null) {
                        outbox.acknowledge(current, id)
                    }
                } catch (e: Exception) {
                    // The queued entry stays in the outbox for a later attempt.
                }
            }
        }
    }
}
