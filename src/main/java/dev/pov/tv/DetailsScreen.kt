/*
 * Builds the title page pushed for a catalog item. The first drawing fetches the details and the
 * tracker's marks on a background thread; later redraws reuse them. The page shows a header with a
 * watched tick and the action buttons, and for a series, season buttons with episode rows that
 * open sources. Watchlist and watched changes go to the tracker in the background, then the marks
 * are read again and the page redraws. titleHeader and episodeRow also draw parts of the anime
 * page.
 */
package dev.pov.tv

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import dev.pov.tv.data.CatalogApi
import dev.pov.tv.data.EpisodeData
import dev.pov.tv.data.MediaItemData
import dev.pov.tv.data.PlaybackIdentity
import dev.pov.tv.data.SecureStore
import dev.pov.tv.data.Tracker
import dev.pov.tv.data.WatchedState

/**
 * The title page, opened from every card: the catalog's details with the tracker's watched marks,
 * the buttons (Sources for a movie; Watchlist and Mark watched on the connected tracker), and a
 * series' seasons and episodes, an episode opening its sources.
 */
internal fun MainActivity.openDetails(item: MediaItemData) {
    // These live outside push, so they survive each refresh of the page.
    var details: MediaItemData? = null
    var season: Int? = null
    // The tracker's watched state and whether its watchlist holds the title; null without a tracker.
    var marks: Pair<WatchedState, Boolean>? = null
    // The tracker is chosen once, when the page opens.
    val tracker = selectedTracker(SecureStore(this))
    push {
        val shown = details ?: run {
            val loading = message("Loading ${item.title}…")
            // Only the catalog fetch can fail here, shown on the loading line; marks turns its own
            // failures into null.
            background({ CatalogApi().details(item) to marks(tracker, item) }, onError = { loading.text = uiErrorMessage(it) }) {
                details = it.first
                marks = it.second
                refresh()
            }
            return@push
        }
        // Without marks, WatchedState.EMPTY leaves every tick off.
        val watched = marks?.first ?: WatchedState.EMPTY
        // A movie is checked by its movie id, anything else as a show.
        val seen = if (shown.type == "movie") watched.movie(shown.imdbId) else watched.show(shown.imdbId)
        // A blank rating gives an empty fact, which titleHeader drops.
        titleHeader(shown.title, listOf(shown.year, shown.runtime, shown.rating.let { if (it.isBlank()) "" else "★ $it" },
            shown.genres.joinToString(", "), if (seen) "✓ Watched" else ""), shown.description)
        // The note below the buttons holds the tracker's messages.
        val note = TextView(this)
        // Only marks that say so count as listed, so without a tracker the button offers Add.
        val listed = marks?.second == true
        // A change goes to the connected tracker, then its marks are read again.
        val change = { work: () -> Unit ->
            if (!tracker.connected()) note.text = "Connect WeTrakr or Simkl in Settings to keep a watchlist and watched marks."
            else background({ work(); marks(tracker, shown) }, onError = { note.text = uiErrorMessage(it) }) { marks = it; refresh() }
        }
        // This identity carries no season or episode, so the watchlist and Mark watched act on the
        // whole title.
        val identity = PlaybackIdentity(shown.imdbId, shown.type, shown.title)
        buttons(*listOfNotNull(
            if (shown.type == "movie") button("Sources", "details:sources") {
                openSources(shown, PlaybackIdentity(shown.imdbId, "movie", shown.title))
            } else null,
            button(if (listed) "Remove from Watchlist" else "Add to Watchlist", "details:watchlist") { change { tracker.setWatchlist(identity, !listed) } },
            button("Mark watched", "details:watched") { change { tracker.markWatched(identity) } },
        ).toTypedArray())
        body.addView(note.apply { textSize = 14f; setTextColor(theme.palette.muted) })
        // Movies and other types end after the buttons.
        if (shown.type != "series") return@push
        // Uses the stored season when set, else a default from the episodes; null when there are
        // none.
        val selected = EpisodePresentation.selectedSeason(shown.episodes, season)
        if (selected == null) {
            message("No episodes are listed yet.")
            return@push
        }
        section("Seasons")
        buttons(*EpisodePresentation.seasons(shown.episodes).map { number ->
            button((if (number == selected) "● " else "") + if (number == 0) "Specials" else "Season $number", "season:$number") {
                season = number
                refresh()
            }
        }.toTypedArray())
        // Only the selected season's episodes are listed, in the catalog's order.
        shown.episodes.filter { it.season == selected }.forEach { episode ->
            val mark = if (watched.episode(shown.imdbId, episode.season, episode.episode)) "  ✓ Watched" else ""
            episodeRow(episode, "E${episode.episode}  ${episode.title}$mark") {
                openSources(shown, PlaybackIdentity(shown.imdbId, "series", shown.title, episode.season, episode.episode))
            }
        }
    }
}

// The connected tracker's marks for a title (watched state, on the watchlist); null when none is
// connected or it can't be reached.
private fun Context.marks(tracker: Tracker, item: MediaItemData): Pair<WatchedState, Boolean>? = if (!tracker.connected()) null
else runCatching { watchedState(tracker) to tracker.watchlist(item.type).any { it.imdbId == item.imdbId } }.getOrNull()

/** A title page's heading: the title, a line of facts, the description. */
internal fun MainActivity.titleHeader(title: String, facts: List<String>, description: String) {
    body.addView(TextView(this).apply {
        text = title
        // Size, typeface and spacing of the title come from the theme's layout.
        textSize = theme.layout.titleSizeSp.toFloat()
        typeface = Typeface.create(theme.layout.titleTypeface, Typeface.BOLD)
        letterSpacing = theme.layout.titleLetterSpacing
        setTextColor(theme.palette.text)
    })
    body.addView(TextView(this).apply {
        // Blank facts are dropped first, so no empty slot sits between separators.
        text = facts.filter(String::isNotBlank).joinToString("  ·  ")
        textSize = 14f
        setTextColor(theme.palette.accent)
        setPadding(0, dp(4), 0, dp(8))
    })
    // The description is capped at six lines.
    if (description.isNotBlank()) message(description).apply { setTextColor(theme.palette.text); maxLines = 6 }
}

/** An episode as a focusable row: its still, its name, its date (an episode still to come is marked), its overview. */
internal fun MainActivity.episodeRow(episode: EpisodeData, name: String, open: () -> Unit) {
    // upcoming is decided from the released text.
    val upcoming = EpisodePresentation.future(episode.released)
    val still = FixedSizeImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setBackgroundColor(theme.palette.panel)
    }
    load(episode.thumbnail, still)
    val text = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14), 0, dp(8), 0)
        addView(TextView(context).apply { this.text = name; textSize = 16f; setTextColor(theme.palette.text) })
        addView(TextView(context).apply {
            // Only the first ten characters of released are shown.
            this.text = episode.released.take(10).let { if (upcoming) "Upcoming · airs $it" else it }
            textSize = 13f
            setTextColor(if (upcoming) theme.palette.secondaryAccent else theme.palette.muted)
        })
        if (episode.overview.isNotBlank()) addView(TextView(context).apply {
            this.text = episode.overview
            textSize = 13f
            maxLines = 2
            setTextColor(theme.palette.muted)
        })
    }
    body.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // The tag names the row by season and episode.
        tag = "episode:${episode.season}:${episode.episode}"
        // Focusable so the remote can land on the row; its border and fill follow focus.
        isFocusable = true
        setPadding(dp(8), dp(8), dp(8), dp(8))
        addView(still, LinearLayout.LayoutParams(dp(144), dp(81)))
        addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val style = { focused: Boolean ->
            background = GradientDrawable().apply {
                cornerRadius = dp(theme.layout.cornerRadiusDp).toFloat()
                // Color 0 leaves the unfocused row transparent.
                setColor(if (focused) theme.palette.navSelected else 0)
                if (focused) setStroke(dp(2), theme.palette.accent)
            }
        }
        style(false)
        setOnFocusChangeListener { _, focused -> style(focused) }
        setOnClickListener { open() }
    })
}
