package dev.pov.tv

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import dev.pov.tv.data.CatalogAddons
import dev.pov.tv.data.CatalogApi
import dev.pov.tv.data.HomeRows
import dev.pov.tv.data.HomeShelfCache
import dev.pov.tv.data.MediaItemData
import dev.pov.tv.data.PlaybackIdentity
import dev.pov.tv.data.SecureStore
import dev.pov.tv.data.Tracker
import java.io.File

/**
 * Home: the featured hero, then Continue Watching, the catalog shelves (TMDB's with a key, else
 * Cinemeta's), the catalog add-on rows and the connected tracker's rows, ordered and hidden by
 * HomeRows. The last rows shown are cached under HomeRows.revision: they show at once, and a fresh
 * load replaces them only when its rows differ or the tracker has resume points to add.
 */
internal fun MainActivity.homeScreen() {
    val rows = homeRows()
    val revision = rows.revision
    val cache = HomeShelfCache(File(cacheDir, "home_shelves.json"))
    val cached = cache.load(revision)
    // With no cache for this revision the body shows a loading message; otherwise the cached rows
    // show at once, without resume points, until the fresh load arrives.
    if (cached == null) message("Loading…") else homeRowsShown(rows, cached, emptyList())
    // The shelves and the tracker's resume points load together on the worker, so one result
    // decides whether the rows are rebuilt.
    background({ homeShelves() to trackerResumes() }) { (shelves, resumes) ->
        val shown = rows.visible(shelves, ::homeRowId)
        cache.save(revision, shown)
        // Like the cache, an incomplete load (a catalog or tracker shelf failed) does not replace rows shown.
        val incomplete = shelves.any { it.unavailable && !it.id.startsWith("addon:") }
        val unchanged = cached != null && (incomplete || HomeShelfCache.sameRows(cached, shown))
        // Cached rows were shown without resume points, so any resumes force a rebuild even when
        // the rows are unchanged.
        if (unchanged && resumes.isEmpty()) return@background
        // Focus is read before the rows are removed, because removing them drops the focused view.
        val inBody = body.findFocus() != null
        val snapshot = focus.capture()
        val index = focus.focusedIndex()
        body.removeAllViews()
        // When unchanged is true, cached is known to be non-null.
        homeRowsShown(rows, if (unchanged) cached!! else shown, resumes)
        // The emptiness check is needed because all() is true on an empty list.
        if (shelves.isNotEmpty() && shelves.all { it.unavailable }) {
            message("The catalogs could not be reached. Check your connection and try again.")
        }
        // Focus is put back only when the user was in the body, so a user in the navigation keeps
        // their place.
        if (inBody) restoreFocus(snapshot, index) else focusContent()
    }
}

/** The home rows' order and visibility, kept in the app's preferences. */
internal fun Context.homeRows(): HomeRows {
    val preferences = getSharedPreferences("pov_home", Context.MODE_PRIVATE)
    // A null value removes the key rather than storing null.
    return HomeRows({ preferences.getString(it, null) }) { key, value ->
        preferences.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }
}

/** A home row's id for HomeRows: the add-on row id, Continue Watching, or the catalog shelf's title. */
internal fun homeRowId(shelf: CatalogApi.HomeShelf): String = shelf.id.ifEmpty { "catalog:${shelf.title}" }

/** Every row Home can show, loaded fresh: TMDB's or Cinemeta's shelves, one per add-on catalog, then the tracker's. */
internal fun Context.homeShelves(): List<CatalogApi.HomeShelf> {
    val addons = CatalogAddons(SecureStore(this))
    // The order is catalog shelves first, then add-on rows, then tracker rows. TMDB is used
    // whenever tmdbCatalog() gives a catalog.
    return (tmdbCatalog()?.homeShelves() ?: CatalogApi().homeShelves()) + addons.load().flatMap { addon ->
        addon.catalogs.map { catalog ->
            val items = runCatching { addons.items(addon, catalog) }
            CatalogApi.HomeShelf(catalog.name, catalog.type, items.getOrDefault(emptyList()), items.isFailure, CatalogAddons.rowId(addon, catalog))
        }
    } + trackerShelves()
}

// The connected tracker's rows: Up Next, the watchlist's movies and shows, then (where the service
// has lists) the account's lists and the first titles of its liked lists. A row that fails is
// marked unavailable, as a failed catalog shelf is.
private fun Context.trackerShelves(): List<CatalogApi.HomeShelf> {
    val tracker = selectedTracker(SecureStore(this))
    // With no connected tracker, no rows are added and nothing is requested.
    if (!tracker.connected()) return emptyList()
    // Each row fetches under its own runCatching, so one failing row leaves the others intact.
    fun row(title: String, id: String, items: () -> List<MediaItemData>) = runCatching(items).let {
        CatalogApi.HomeShelf(title, "", it.getOrDefault(emptyList()), it.isFailure, "tracker:$id")
    }
    val rows = listOf(
        row("Up Next", "upnext") { tracker.nextEpisodes().map { MediaItemData(it.imdbId, it.type, playbackTitle(it)) } },
        row("Watchlist · Movies", "watchlist:movie") { tracker.watchlist("movie") },
        row("Watchlist · Shows", "watchlist:series") { tracker.watchlist("series") },
    )
    if (!tracker.supportsLists) return rows
    // The rows fetch their items inside row(), so only a failure enumerating lists() or
    // likedLists() reaches getOrElse, which turns them into a single unavailable "Lists" row.
    return rows + runCatching {
        tracker.lists().map { (id, name) -> row(name, "list:$id") { tracker.listItems(id) } } +
            tracker.likedLists().map { (id, name) -> row("Liked · $name", "liked:$id") { tracker.likedListPreview(id) } }
    }.getOrElse { listOf(CatalogApi.HomeShelf("Lists", "", emptyList(), true, "tracker:lists")) }
}

// The connected tracker's resume points (identity, percent), the latest first; none when it can't be reached.
private fun Context.trackerResumes(): List<Pair<PlaybackIdentity, Double>> =
    selectedTracker(SecureStore(this)).takeIf { it.connected() }?.let { runCatching { it.continueWatching() }.getOrNull() }.orEmpty()

private fun MainActivity.homeRowsShown(rows: HomeRows, shelves: List<CatalogApi.HomeShelf>, resumes: List<Pair<PlaybackIdentity, Double>>) {
    val store = PlaybackStore(this)
    val tracker = selectedTracker(SecureStore(this))
    val account = tracker.accountRevision()
    // Local history first, then the tracker's resume points it lacks; without a local resume
    // position, a title plays from the tracker's percent.
    val local = store.continueWatching()
    // A tracker resume is dropped when local history already has its playback key, or when it was
    // hidden here.
    val remote = resumes.filter { (identity, _) -> local.none { it.key == playbackKey(identity) } && !store.isHidden(identity = identity) }
    // All resumes, including those local history already covers, are merged into the kept map.
    // Entries from earlier loads stay until another top-level screen is shown.
    keep(RESUME_PERCENT) { HashMap<String, Double>() }.putAll(resumes.map { (identity, percent) -> playbackKey(identity) to percent })
    val continuing = local + remote.map { (identity, _) -> PlaybackStore.Recent(playbackKey(identity), playbackTitle(identity), identity, 0, 0) }
    // A history entry without an identity uses its playback key as the item's id and has an empty
    // type.
    val continueRow = CatalogApi.HomeShelf("Continue Watching", "", continuing.map { recent ->
        MediaItemData(recent.identity?.imdbId ?: recent.key, recent.identity?.type.orEmpty(), recent.title)
    }, id = CONTINUE_ROW)
    // Titles without artwork (history, the tracker's) take it from a catalog shelf that lists them.
    val art = shelves.flatMap { it.items }.filter { it.poster.isNotBlank() }.associateBy { it.imdbId }
    // Only items with a blank poster are filled in, and then both the poster and the background
    // are taken from the catalog item.
    fun withArt(items: List<MediaItemData>) = items.map { item ->
        art[item.imdbId]?.takeIf { item.poster.isBlank() }?.let { item.copy(poster = it.poster, background = it.background) } ?: item
    }
    // The hero comes from the loaded shelves in their given order, never from Continue Watching,
    // and ignores HomeRows' ordering and hiding.
    shelves.firstOrNull { it.items.isNotEmpty() }?.let { hero(it.items.first()) }
    var ranked = false
    // Rows are ordered and hidden first, then empty rows are dropped.
    rows.visible(listOf(continueRow) + shelves, ::homeRowId).filter { it.items.isNotEmpty() }.forEach { shelf ->
        val cards = shelf(shelf.title, withArt(shelf.items)) { item -> if (item.type == "movie" || item.type == "series") openDetails(item) }
        // MENU on a Continue Watching card hides it here and on the tracker; on a list's card it
        // removes the title from the list. A liked list's row ends with its whole list.
        if (shelf.id == CONTINUE_ROW) continuing.forEachIndexed { index, recent ->
            menu(cards.getChildAt(index), recent.title, "Hide from Continue Watching") {
                // The title is hidden locally before the tracker call. Tracker failures are
                // ignored, and the refresh does not wait for them.
                store.hide(recent.key, recent.identity)
                // The account revision is the one read when the row was built.
                recent.identity?.let { identity -> background({ tracker.removeContinueWatching(identity, account) }, onError = {}) {} }
                refresh()
            }
        }
        // Card index matches item index here because withArt keeps order and rank(), which wraps
        // the cards, runs only after the menus are attached.
        if (shelf.id.startsWith("tracker:list:")) shelf.items.forEachIndexed { index, item ->
            menu(cards.getChildAt(index), item.title, "Remove from ${shelf.title}") {
                background({ tracker.removeListItem(shelf.id.removePrefix("tracker:list:"), PlaybackIdentity(item.imdbId, item.type, item.title)) }) { refresh() }
            }
        }
        // The button goes after the cards, so card indices stay unchanged.
        if (shelf.id.startsWith("tracker:liked:")) cards.addView(button("All items", "all:${shelf.id}") {
            trackerList(tracker, shelf.id.removePrefix("tracker:liked:"), shelf.title, ::withArt)
        })
        // Only the first visible shelf whose title starts with "Popular" is ranked.
        if (!ranked && shelf.title.startsWith("Popular")) {
            ranked = true
            rank(cards)
        }
    }
}

/**
 * Both the DOWN and UP events of MENU are consumed. The picker opens on release only, so there is
 * one picker per press.
 */
private fun MainActivity.menu(card: View, title: String, label: String, action: () -> Unit) {
    card.setOnKeyListener { _, code, event ->
        if (code != KeyEvent.KEYCODE_MENU) return@setOnKeyListener false
        if (event.action == KeyEvent.ACTION_UP) pick(title, listOf(PlayerSheetChoice(label, action = action)))
        true
    }
}

// A liked list's every title, in a grid, with Home's artwork.
private fun MainActivity.trackerList(tracker: Tracker, id: String, title: String, withArt: (List<MediaItemData>) -> List<MediaItemData>) {
    // The loaded items live outside the push closure, so refresh() rebuilds with them instead of
    // loading again.
    var items: List<MediaItemData>? = null
    push {
        section(title)
        val all = items ?: run {
            val loading = message("Loading $title…")
            // The first build only starts the load. Success stores the items and rebuilds; failure
            // replaces the loading text with the error.
            background({ tracker.likedListItems(id) }, onError = { loading.text = uiErrorMessage(it) }) {
                items = withArt(it)
                refresh()
            }
            return@push
        }
        // An empty list shows the message and an empty grid.
        if (all.isEmpty()) message("This list is empty.")
        grid(all) { openDetails(it) }
    }
}

// The top ten of a ranking shelf carry their rank number beside the poster.
private fun MainActivity.rank(cards: LinearLayout) {
    val width = dp(theme.layout.cardWidthDp)
    // For example, a card 240dp tall gives a 96dp number column.
    val number = dp(theme.layout.cardHeightDp * 2 / 5)
    // At most ten cards are ranked, and fewer when the shelf is shorter.
    for (index in 0 until minOf(10, cards.childCount)) {
        val card = cards.getChildAt(index)
        // The margins are read before the card leaves the row.
        val margins = card.layoutParams as LinearLayout.LayoutParams
        // The wrapper is inserted at the same index, which keeps the order and the menu indices.
        cards.removeViewAt(index)
        cards.addView(FrameLayout(this).apply {
            addView(RankNumberView(context, "${index + 1}", theme.palette.panel, theme.palette.accent).apply {
                // The number view spans the whole wrapper, and the card is added after it, so the
                // card is drawn on top, offset by the number column.
                posterInset = width.toFloat()
            }, FrameLayout.LayoutParams(number + width, dp(theme.layout.cardHeightDp)))
            addView(card, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = number })
        }, index, LinearLayout.LayoutParams(number + width, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = margins.rightMargin })
    }
}

// The featured hero (tag `featured-hero`): a full-bleed backdrop under the text, or the text
// beside the backdrop, per the theme's HeroComposition.
private fun MainActivity.hero(item: MediaItemData) {
    val layout = theme.layout
    val split = layout.hero == HeroComposition.SPLIT
    val image = FixedSizeImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = GradientDrawable().apply { cornerRadius = dp(layout.cornerRadiusDp).toFloat(); setColor(theme.palette.panel) }
        clipToOutline = true
    }
    // The backdrop falls back to the poster.
    load(item.background.ifBlank { item.poster }, image)
    val text = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Over the backdrop the text is inset from the image's edge; beside it the text starts
        // flush.
        setPadding(if (split) 0 else dp(24), dp(16), dp(24), dp(16))
        addView(TextView(context).apply {
            this.text = item.title
            textSize = layout.titleSizeSp.toFloat()
            typeface = Typeface.create(layout.titleTypeface, Typeface.BOLD)
            letterSpacing = layout.titleLetterSpacing
            setTextColor(theme.palette.text)
        })
        addView(TextView(context).apply {
            // For example, "2019  ·  Drama, Crime  ·  ★ 8.1". Blank parts are dropped so no
            // separator dangles.
            this.text = listOf(item.year, item.genres.take(3).joinToString(", "), item.rating.let { if (it.isBlank()) "" else "★ $it" })
                .filter(String::isNotBlank).joinToString("  ·  ")
            textSize = 14f
            setTextColor(theme.palette.accent)
        })
        addView(TextView(context).apply {
            this.text = item.description
            textSize = 14f
            maxLines = 3
            setTextColor(theme.palette.text)
            setPadding(0, dp(8), 0, dp(10))
        })
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(button("Details", "hero:details") { openDetails(item) })
        })
    }
    val height = dp(layout.heroHeightDp)
    val hero = if (split) LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // Weights of 1 give the text and the image equal halves.
        addView(text, LinearLayout.LayoutParams(0, height, 1f))
        addView(image, LinearLayout.LayoutParams(0, height, 1f))
    } else FrameLayout(this).apply {
        addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height))
        // A scrim from the background colour keeps the text readable over the backdrop.
        addView(View(context).apply {
            // The second colour is the background colour with zero alpha, so the scrim fades from
            // opaque at the left to clear at the right.
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(theme.palette.background, theme.palette.background and 0x00FFFFFF))
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height))
        addView(text, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height))
    }
    hero.tag = "featured-hero"
    body.addView(hero, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height))
}

/**
 * homeRowId passes this non-empty id through unchanged.
 */
internal const val CONTINUE_ROW = "continue"
/** The kept map of Home's tracker resume points: playback key -> percent, for the player's resume_percent. */
internal const val RESUME_PERCENT = "resume_percent"
