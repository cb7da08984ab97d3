package dev.pov.tv

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import dev.pov.tv.data.CatalogApi
import dev.pov.tv.data.MediaItemData
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * The launcher: the navigation (a rail or a top bar, per theme) beside a scrolling body of rows
 * that the D-pad walks through TvFocusController.
 */
class MainActivity : Activity() {
    /**
     * Background results are posted here, on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Screen loads and image loads share these four threads.
     */
    private val worker = Executors.newFixedThreadPool(4)
    /**
     * A decoded bitmap stays for the activity's life, keyed by URL, so a repeated URL is set
     * without a request.
     */
    private val images = HashMap<String, Bitmap>()
    internal lateinit var theme: ThemeSpec
    private lateinit var navigation: LinearLayout
    private lateinit var scroll: TvScrollView
    internal lateinit var body: CullingLinearLayout
    internal lateinit var focus: TvFocusController
    private var screen = "Home"
    /**
     * This is bumped on every build; background() drops results started under an earlier value.
     */
    private var generation = 0
    // The sub-screens opened from a top-level screen, each rebuilt with its focus when BACK returns.
    private val history = ArrayList<Pair<() -> Unit, TvFocusSnapshot>>()
    /**
     * The content of the latest build, which refresh() runs again and push() stores in history.
     */
    private var current: () -> Unit = {}
    // Where the focus goes once content built in the background arrives, when BACK, push or refresh
    // found nothing to focus yet: the snapshot's view (a null key: the first leaf), else the leaf at the index.
    private var awaited: Pair<TvFocusSnapshot, Int>? = null
    // State a top-level screen keeps across its rebuilds (BACK, refresh); showing a screen clears it.
    private val kept = HashMap<String, Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        InAppPlaybackSession.initialize(this)
        // Replay runs only on a first create, not when the activity is recreated from saved state.
        if (savedInstanceState == null) replayTrackerOutbox(this)
        theme = ThemePreferences(this).selected()
        val layout = theme.layout
        val rail = layout.navigation == NavigationPlacement.RAIL
        navigation = LinearLayout(this).apply {
            orientation = if (rail) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            setBackgroundColor(theme.palette.panel)
            setPadding(dp(12), dp(if (rail) 16 else 4), dp(12), dp(if (rail) 12 else 4))
        }
        body = CullingLinearLayout(this, dp(400)).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(layout.contentInsetDp), dp(20), dp(layout.contentInsetDp), dp(40))
        }
        scroll = TvScrollView(this) { false }.apply { addView(body) }
        focus = TvFocusController(body, scroll, placement = ::place)
        // A recreated activity reopens the screen it was showing.
        screen = savedInstanceState?.getString("screen") ?: screen
        setContentView(LinearLayout(this).apply {
            orientation = if (rail) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            setBackgroundColor(theme.palette.background)
            addView(navigation, if (rail) LinearLayout.LayoutParams(dp(layout.railWidthDp), MATCH)
            else LinearLayout.LayoutParams(MATCH, dp(layout.headerHeightDp)))
            addView(scroll, LinearLayout.LayoutParams(MATCH, MATCH, 1f))
        })
        show(screen)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("screen", screen)
    }

    override fun onResume() {
        super.onResume()
        // Navigation is rebuilt on resume because the Now playing entry exists only while a
        // playback session has an intent.
        buildNavigation()
    }

    override fun onDestroy() {
        // This interrupts running work; anything already posted is dropped by the isDestroyed
        // check.
        worker.shutdownNow()
        super.onDestroy()
    }

    // Scrolls the focused leaf's row, with the texts above it (its title, a page's heading) while
    // they fit, to the top of the body; a body just rebuilt is laid out first.
    private fun place(target: View): Boolean {
        var row = target
        // A target outside the body is not placed, and the call returns false.
        while (row.parent !== body) row = row.parent as? View ?: return false
        // Positions are stale until layout runs, so placing is retried once on the next layout.
        // The listener removes itself first.
        if (body.isLayoutRequested) {
            body.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    body.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    place(target)
                }
            })
            return true
        }
        var top = row
        while (true) {
            val above = body.getChildAt(body.indexOfChild(top) - 1) ?: break
            // Non-focusable views above the row are included while the span from their top to the
            // row's bottom fits in the viewport. For example, a bottom of 900 and a top of 400
            // give 500, which fits in 540.
            if (above.hasFocusable() || row.bottom - above.top > scroll.height) break
            top = above
        }
        // The padding is subtracted so the first row lands at scroll 0.
        scroll.scrollTo(0, top.top - body.paddingTop)
        return true
    }

    private fun buildNavigation() {
        navigation.removeAllViews()
        val entries = SCREENS.keys + if (InAppPlaybackSession.currentIntent(this) != null) listOf(NOW_PLAYING) else emptyList()
        entries.forEach { name ->
            navigation.addView(TextView(this).apply {
                text = name
                // dispatchKeyEvent finds the current screen's entry by this tag.
                tag = "nav:$name"
                textSize = 16f
                isFocusable = true
                setPadding(dp(14), dp(9), dp(14), dp(9))
                setOnClickListener { open(name) }
                // Any focus change restyles every entry, because the focused entry and the current
                // entry are styled differently.
                setOnFocusChangeListener { _, _ -> styleNavigation() }
            })
        }
        styleNavigation()
    }

    private fun styleNavigation() {
        for (index in 0 until navigation.childCount) {
            val entry = navigation.getChildAt(index) as TextView
            val current = entry.text == screen
            entry.setTextColor(if (current || entry.isFocused) theme.palette.text else theme.palette.muted)
            entry.typeface = Typeface.create("sans-serif-medium", if (current) Typeface.BOLD else Typeface.NORMAL)
            entry.background = GradientDrawable().apply {
                cornerRadius = dp(theme.layout.cornerRadiusDp).toFloat()
                setColor(if (entry.isFocused) theme.palette.navSelected else 0)
                if (entry.isFocused) setStroke(dp(2), theme.palette.accent)
            }
        }
    }

    private fun open(name: String) {
        if (name == NOW_PLAYING) {
            // Now playing starts the playback activity; the shown screen and its state stay.
            InAppPlaybackSession.currentIntent(this)?.let(::startActivity)
            return
        }
        show(name)
        focus.first()
    }

    /** Shows a top-level screen of the navigation. */
    internal fun show(name: String) {
        screen = name
        // A top-level screen starts with no BACK history and no kept state.
        history.clear()
        kept.clear()
        styleNavigation()
        val content = SCREENS[name]
        // A name with no content shows a placeholder message instead.
        build { if (content != null) content() else message("$name comes in a later version.") }
    }

    /** Opens a sub-screen on top of the current one; BACK returns to where the focus was. */
    internal fun push(content: () -> Unit) {
        // The current content and focus are saved before build() replaces them.
        history += current to focus.capture()
        build(content)
        // With nothing focusable yet, focus waits for the first leaf of content that arrives
        // later.
        if (!focus.first()) awaited = TvFocusSnapshot(null, 0) to -1
    }

    /** Builds the current screen again, keeping the focus; a focused view now gone gives it to the one in its place. */
    internal fun refresh() {
        val snapshot = focus.capture()
        val index = focus.focusedIndex()
        build(current)
        // Focus waits only when a leaf was focused before, that is, when index >= 0.
        if (!restoreFocus(snapshot, index) && index >= 0) awaited = snapshot to index
    }

    /** Focuses the snapshot's view or, when it is gone, the one now at [index] (-1: none). */
    internal fun restoreFocus(snapshot: TvFocusSnapshot, index: Int): Boolean =
        focus.restore(snapshot) || index >= 0 && focus.restoreIndex(index, snapshot.scrollY)

    /** The state [key] of the current top-level screen, made by [initial] on its first build. */
    @Suppress("UNCHECKED_CAST")
    internal fun <T : Any> keep(key: String, initial: () -> T): T = kept.getOrPut(key, initial) as T

    /** Puts the focus on the body once its content arrived: where BACK, push or refresh left it waiting, else on the first leaf unless the user is in the navigation. */
    internal fun focusContent() {
        val (snapshot, index) = awaited ?: (null to -1)
        // The awaited focus is used once.
        awaited = null
        if (snapshot != null) restoreFocus(snapshot, index) || focus.first()
        else if (navigation.findFocus() == null) focus.first()
    }

    private fun build(content: () -> Unit) {
        current = content
        awaited = null
        // The bump comes before content() runs, so loads started by the new content carry the new
        // generation while older ones are dropped.
        generation++
        body.removeAllViews()
        scroll.scrollTo(0, 0)
        focus.reset()
        content()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // With no history, BACK falls through to the default, which finishes the activity.
        val (previous, snapshot) = history.removeLastOrNull() ?: return super.onBackPressed()
        build(previous)
        // The saved view may arrive only after a background load, so focus waits for it.
        if (!focus.restore(snapshot)) awaited = snapshot to -1
    }

    /** A section title in the body. */
    internal fun section(title: String): GradientLabel =
        GradientLabel(this, theme.palette.text, theme.palette.muted, false).apply {
            text = title
            textSize = theme.layout.sectionTitleSizeSp.toFloat()
            typeface = Typeface.create(theme.layout.titleTypeface, Typeface.BOLD)
            letterSpacing = theme.layout.titleLetterSpacing
            setPadding(0, dp(18), 0, dp(8))
            body.addView(this)
        }

    /** A titled, sideways-scrolling row of cards (tag `shelf:<title>`); CENTER on a card opens it. */
    internal fun shelf(title: String, items: List<MediaItemData>, open: (MediaItemData) -> Unit = {}): LinearLayout {
        section(title)
        val cards = CullingLinearLayout(this, dp(300)).apply {
            orientation = LinearLayout.HORIZONTAL
            tag = "shelf:$title"
            setPadding(dp(6), dp(6), dp(6), dp(6))
        }
        items.forEach { item -> cards.addView(card(title, item).apply { setOnClickListener { open(item) } }) }
        body.addView(TvHorizontalScrollView(this) { true }.apply {
            isHorizontalScrollBarEnabled = false
            clipToPadding = false
            addView(cards)
        })
        // The card row is returned so callers can attach menus or wrap cards.
        return cards
    }

    internal fun card(shelf: String, item: MediaItemData): View {
        val layout = theme.layout
        val landscape = layout.cards == CardFormat.LANDSCAPE
        val width = dp(layout.cardWidthDp)
        val height = dp(layout.cardHeightDp)
        val radius = dp(layout.cornerRadiusDp).toFloat()
        val poster = FixedSizeImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = GradientDrawable().apply { cornerRadius = radius; setColor(theme.palette.panel) }
            clipToOutline = true
        }
        val caption = TextView(this).apply {
            text = item.title
            textSize = 13f
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(theme.palette.text)
            setPadding(dp(2), dp(6), dp(2), 0)
        }
        val frame = FrameLayout(this).apply {
            addView(poster, FrameLayout.LayoutParams(width, height))
            foreground = FocusRingDrawable(theme.palette.accent, radius, false, dp(1).toFloat())
        }
        // Landscape cards prefer the backdrop; portrait cards use only the poster.
        load(if (landscape) item.background.ifBlank { item.poster } else item.poster, poster)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Two items with the same type and id in one shelf share a tag.
            tag = "card:$shelf:${item.type}:${item.imdbId}"
            contentDescription = item.title
            isFocusable = true
            addView(frame, LinearLayout.LayoutParams(width, height))
            addView(caption, LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
            setOnFocusChangeListener { _, focused ->
                frame.foreground = FocusRingDrawable(theme.palette.accent, radius, focused, dp(1).toFloat())
                // Only the poster frame scales; the caption keeps its size.
                val scale = if (focused) layout.focusScale else 1f
                frame.scaleX = scale
                frame.scaleY = scale
                caption.setTextColor(if (focused) theme.palette.accent else theme.palette.text)
            }
            layoutParams = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                rightMargin = dp(layout.cardGapDp)
            }
        }
    }

    /**
     * Media grid rows (tag `media-grid-row`): the column is kept when moving between them; focus
     * reaching the last row calls [end] (the next page).
     */
    internal fun grid(items: List<MediaItemData>, end: () -> Unit = {}, open: (MediaItemData) -> Unit) {
        // For example, 12 items give rows of 5, 5 and 2.
        val rows = items.chunked(GRID_COLUMNS)
        rows.forEachIndexed { index, chunk ->
            body.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                tag = "media-grid-row"
                setPadding(dp(6), dp(6), dp(6), dp(10))
                chunk.forEach { item -> addView(card("grid", item).apply {
                    setOnClickListener { open(item) }
                    // The card's styling listener is wrapped rather than replaced. end() runs on
                    // every focus landing in the last row, so it can run more than once.
                    val styled = onFocusChangeListener
                    if (index == rows.lastIndex) setOnFocusChangeListener { view, focused ->
                        styled.onFocusChange(view, focused)
                        if (focused) end()
                    }
                }) }
            })
        }
    }

    /** A focusable text button; [key] is its focus key (tag). */
    internal fun button(label: String, key: String = "button:$label", action: () -> Unit): TextView =
        TextView(this).apply {
            text = label
            tag = key
            textSize = 15f
            isFocusable = true
            setPadding(dp(16), dp(9), dp(16), dp(9))
            val style = { focused: Boolean ->
                setTextColor(if (focused) theme.palette.buttonText else theme.palette.text)
                background = GradientDrawable().apply {
                    cornerRadius = dp(theme.layout.cornerRadiusDp).toFloat()
                    setColor(if (focused) theme.palette.primaryButton else theme.palette.panel)
                    setStroke(dp(1), theme.palette.border)
                }
            }
            style(false)
            setOnFocusChangeListener { _, focused -> style(focused) }
            setOnClickListener { action() }
        }

    /** A row of buttons in the body. */
    internal fun buttons(vararg views: View): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, dp(6), 0, dp(6))
        views.forEach { addView(it, LinearLayout.LayoutParams(WRAP, WRAP).apply { rightMargin = dp(12) }) }
        body.addView(this)
    }

    /** Asks for a line of text in a plain dialog; OK hands it on. */
    internal fun ask(title: String, initial: String = "", done: (String) -> Unit) {
        val field = EditText(this).apply {
            setText(initial)
            setSingleLine()
            tag = "field"
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(FrameLayout(this).apply {
                setPadding(dp(20), dp(8), dp(20), 0)
                addView(field)
            })
            .setPositiveButton("OK") { _, _ -> done(field.text.toString().trim()) }
            .setNegativeButton("Cancel", null)
            .show()
        // The field takes focus so typing goes straight into it.
        field.requestFocus()
    }

    /** A picker on PlayerOptionSheet; the checked choice is marked. */
    internal fun pick(title: String, choices: List<PlayerSheetChoice>) {
        PlayerOptionSheet.create(this, title, "", choices, theme.palette.accent).show()
    }

    internal fun message(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 16f
        gravity = Gravity.START
        setTextColor(theme.palette.muted)
        setPadding(0, dp(16), 0, dp(16))
        body.addView(this)
    }

    // Loads artwork off the main thread; a failed image leaves the placeholder panel.
    internal fun load(url: String, view: ImageView) {
        // A blank URL leaves the placeholder panel.
        if (url.isBlank()) return
        // A cached bitmap is set synchronously and no request is made.
        images[url]?.let { view.setImageBitmap(it); return }
        background({
            (URL(url).openConnection() as HttpURLConnection).run {
                connectTimeout = 15_000
                readTimeout = 15_000
                // decodeStream gives null for data it cannot decode. The connection is closed on
                // every path.
                try { inputStream.use(BitmapFactory::decodeStream) } finally { disconnect() }
            }
        }, onError = {}) { bitmap ->
            if (bitmap != null) {
                // Only decoded bitmaps are cached, so a failed URL is requested again next time.
                images[url] = bitmap
                view.setImageBitmap(bitmap)
            }
        }
    }

    // Runs work on the worker and hands its result to the main thread, unless the screen changed.
    internal fun <T> background(
        work: () -> T,
        onError: (Exception) -> Unit = { message(uiErrorMessage(it)) },
        done: (T) -> Unit,
    ) {
        // The generation is read on the calling thread, at the moment the work is queued.
        val shown = generation
        worker.execute {
            // Only Exceptions are caught; an Error is not handed to onError.
            val result = try {
                Result.success(work())
            } catch (e: Exception) {
                Result.failure(e)
            }
            handler.post {
                if (isDestroyed || shown != generation) return@post
                // The failure always holds an Exception caught above, so the cast holds.
                result.fold(done) { onError(it as Exception) }
            }
        }
    }

    // D-pad moves in the body go through TvFocusController, before the scroll views see them.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> return super.dispatchKeyEvent(event)
        }
        // Only DOWN events, including key repeats, are routed; UP events pass through.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val rail = theme.layout.navigation == NavigationPlacement.RAIL
        if (navigation.findFocus() != null) {
            // Moving toward the body jumps to its first leaf, and the event is consumed even when
            // there is none.
            if (direction == (if (rail) View.FOCUS_RIGHT else View.FOCUS_DOWN)) return focus.first() || true
            return super.dispatchKeyEvent(event)
        }
        // A move toward the navigation with nothing further in the body lands on the current
        // screen's entry, else the first entry.
        if (direction == (if (rail) View.FOCUS_LEFT else View.FOCUS_UP) && focus.next(direction) == null) {
            (navigation.findViewWithTag<View>("nav:$screen") ?: navigation.getChildAt(0))?.requestFocus()
            return true
        }
        // The controller's result decides whether the event is consumed.
        return focus.move(direction)
    }

    /**
     * The result truncates; for example, 13dp at density 1.5 gives 19px, not 20.
     */
    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        const val GRID_COLUMNS = 5
        const val NOW_PLAYING = "Now playing"
        // The navigation's screens in order; a null entry arrives in a later version.
        val SCREENS: Map<String, (MainActivity.() -> Unit)?> = linkedMapOf(
            "Home" to MainActivity::homeScreen,
            "Search" to MainActivity::searchScreen,
            "Movies" to MainActivity::moviesScreen,
            "Shows" to MainActivity::showsScreen,
            "Anime" to MainActivity::animeScreen,
            "Cloud" to MainActivity::cloudScreen,
            "Settings" to MainActivity::settingsScreen,
        )
    }
}
