package dev.pov.tv

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import dev.pov.tv.data.CatalogApi
import dev.pov.tv.data.EpisodeData
import dev.pov.tv.data.MediaItemData
import dev.pov.tv.data.PlaybackIdentity

/**
 * The title page, opened from every card: the catalog's details, the buttons (Sources for a movie;
 * Watchlist and Mark watched, which the trackers fill), and a series' seasons and episodes, an
 * episode opening its sources.
 */
internal fun MainActivity.openDetails(item: MediaItemData) {
    var details: MediaItemData? = null
    var season: Int? = null
    push {
        val shown = details ?: run {
            val loading = message("Loading ${item.title}…")
            background({ CatalogApi().details(item) }, onError = { loading.text = uiErrorMessage(it) }) {
                details = it
                refresh()
            }
            return@push
        }
        titleHeader(shown.title, listOf(shown.year, shown.runtime, shown.rating.let { if (it.isBlank()) "" else "★ $it" },
            shown.genres.joinToString(", ")), shown.description)
        val later = TextView(this)
        val trackers = { later.text = "Watchlist and Mark watched come with the trackers (WeTrakr or Simkl) in a later version." }
        buttons(*listOfNotNull(
            if (shown.type == "movie") button("Sources", "details:sources") {
                openSources(shown, PlaybackIdentity(shown.imdbId, "movie", shown.title))
            } else null,
            button("Watchlist", "details:watchlist") { trackers() },
            button("Mark watched", "details:watched") { trackers() },
        ).toTypedArray())
        body.addView(later.apply { textSize = 14f; setTextColor(theme.palette.muted) })
        if (shown.type != "series") return@push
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
        shown.episodes.filter { it.season == selected }.forEach { episode ->
            episodeRow(episode, "E${episode.episode}  ${episode.title}") {
                openSources(shown, PlaybackIdentity(shown.imdbId, "series", shown.title, episode.season, episode.episode))
            }
        }
    }
}

/** A title page's heading: the title, a line of facts, the description. */
internal fun MainActivity.titleHeader(title: String, facts: List<String>, description: String) {
    body.addView(TextView(this).apply {
        text = title
        textSize = theme.layout.titleSizeSp.toFloat()
        typeface = Typeface.create(theme.layout.titleTypeface, Typeface.BOLD)
        letterSpacing = theme.layout.titleLetterSpacing
        setTextColor(theme.palette.text)
    })
    body.addView(TextView(this).apply {
        text = facts.filter(String::isNotBlank).joinToString("  ·  ")
        textSize = 14f
        setTextColor(theme.palette.accent)
        setPadding(0, dp(4), 0, dp(8))
    })
    if (description.isNotBlank()) message(description).apply { setTextColor(theme.palette.text); maxLines = 6 }
}

/** An episode as a focusable row: its still, its name, its date (an episode still to come is marked), its overview. */
internal fun MainActivity.episodeRow(episode: EpisodeData, name: String, open: () -> Unit) {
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
        tag = "episode:${episode.season}:${episode.episode}"
        isFocusable = true
        setPadding(dp(8), dp(8), dp(8), dp(8))
        addView(still, LinearLayout.LayoutParams(dp(144), dp(81)))
        addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val style = { focused: Boolean ->
            background = GradientDrawable().apply {
                cornerRadius = dp(theme.layout.cornerRadiusDp).toFloat()
                setColor(if (focused) theme.palette.navSelected else 0)
                if (focused) setStroke(dp(2), theme.palette.accent)
            }
        }
        style(false)
        setOnFocusChangeListener { _, focused -> style(focused) }
        setOnClickListener { open() }
    })
}
