package dev.pov.tv

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.view.accessibility.CaptioningManager
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.text.Cue
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import java.util.Locale

class SubtitlePreferences(private val context: Context) {

    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("pov_subtitles", Context.MODE_PRIVATE)

    // ── Appearance ─────────────────────────────────────────────

    var transparentBackground: Boolean
        // Default on.
        get() = preferences.getBoolean("transparent_background", true)
        set(value) = preferences.edit().putBoolean("transparent_background", value).apply()

    var autoFetch: Boolean
        get() = preferences.getBoolean("auto_fetch", true)
        set(value) = preferences.edit().putBoolean("auto_fetch", value).apply()

    // ── Size ───────────────────────────────────────────────────

    var sizePercent: Int
        get() = preferences.getInt("size_percent", 100).let {
            // Stored values outside SIZES fall back to 100, so sizeLabel's indexOf never returns
            // -1.
            if (it in SIZES) it else 100
        }
        set(value) {
            // Rejecting other values keeps SIZES and SIZE_LABELS index-aligned for sizeLabel.
            require(value in SIZES)
            preferences.edit().putInt("size_percent", value).apply()
        }

    val sizeLabel: String get() = SIZE_LABELS[SIZES.indexOf(sizePercent)]

    // ── Vertical position ──────────────────────────────────────

    var positionPercent: Int
        // Distance from the bottom in percent.
        get() = preferences.getInt("position_percent", DEFAULT_POSITION).let {
            // Out-of-range stored values fall back to DEFAULT_POSITION, so positionedCues only
            // ever sees -1 or 1..30.
            if (it == -1 || it in 1..30) it else DEFAULT_POSITION
        }
        set(value) {
            // -1 means "leave completely untouched", ExoPlayer decides.
            require(value == -1 || value in 1..30)
            preferences.edit().putInt("position_percent", value).apply()
        }

    val positionLabel: String
        get() = if (positionPercent < 0) "Default"
        else "$positionPercent% from bottom"

    /** Moves text cues without a vertical layout to the chosen distance from the bottom. */
    fun positionedCues(cues: List<Cue>): List<Cue> {
        val position = positionPercent
        // -1 returns the list unchanged, including cues that carry their own line settings.
        if (position < 0) return cues
        return cues.map { cue ->
            if (cue.text != null && cue.verticalType == Cue.TYPE_UNSET) {
                // Line is a fraction from the top anchored at the cue's end, so 3% gives line
                // 0.97: the cue's bottom edge sits 3% above the screen bottom.
                cue.buildUpon()
                    .setLine(1f - position / 100f, Cue.LINE_TYPE_FRACTION)
                    .setLineAnchor(Cue.ANCHOR_TYPE_END)
                    .build()
            } else cue
        }
    }

    // ── Language ───────────────────────────────────────────────

    // A specific ISO 639 code, or "" (device preference) / "off".
    var language: String
        get() = preferences.getString("language", "en").orEmpty().let {
            // Unknown stored codes become "", the device preference, so languageLabel's first()
            // always finds a match.
            if (LANGUAGES.any { entry -> entry.first == it }) it else ""
        }
        set(value) {
            require(LANGUAGES.any { it.first == value })
            preferences.edit().putString("language", value).apply()
        }

    val languageLabel: String
        get() = LANGUAGES.first { it.first == language }.second

    /**
     * Adjusts [TrackSelectionParameters] so ExoPlayer prefers the user's subtitle language.
     *
     * "Off" disables the text track type entirely.
     */
    fun trackParameters(current: TrackSelectionParameters): TrackSelectionParameters {
        // Clearing text overrides first lets the language preferences below decide the choice,
        // instead of a track picked earlier.
        val builder = current.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)

        return when (val code = language) {
            "off" -> builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()

            // Device preference: reset to the default text selection parameters.
            "" -> {
                // A freshly built Builder carries the context's default text preferences, which
                // are copied field by field so non-text settings in current stay untouched.
                val defaults = TrackSelectionParameters.Builder(context).build()
                builder
                    .setPreferredTextLanguages(*defaults.preferredTextLanguages.toTypedArray())
                    .setPreferredTextRoleFlags(defaults.preferredTextRoleFlags)
                    .setIgnoredTextSelectionFlags(defaults.ignoredTextSelectionFlags)
                    .setSelectUndeterminedTextLanguage(defaults.selectUndeterminedTextLanguage)
                    .setTrackTypeDisabled(
                        C.TRACK_TYPE_TEXT,
                        C.TRACK_TYPE_TEXT in defaults.disabledTrackTypes
                    )
                    .build()
            }

            // Reuses the audio language fallback chain.
            else -> {
                // The chain starts with code and adds its fallbacks, so a track in a related
                // language can still be chosen.
                val fallbackChain = AudioPreferences(context).withFallback(code)
                builder
                    .setPreferredTextLanguages(*fallbackChain)
                    .setPreferredTextRoleFlags(0)
                    .setSelectUndeterminedTextLanguage(false)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .build()
            }
        }
    }

    // ── Applying to the view ───────────────────────────────────

    /**
     * Derives the final caption style from the user's system caption style:
     *   - If "transparent" is on: background and window colors are removed, and an
     *     outline edge is added when the base style has no edge.
     *   - If "bold" is on: the typeface is made bold.
     */
    internal fun style(base: CaptionStyleCompat): CaptionStyleCompat = CaptionStyleCompat(
        base.foregroundColor,
        if (transparentBackground) Color.TRANSPARENT else base.backgroundColor,
        if (transparentBackground) Color.TRANSPARENT else base.windowColor,
        if (transparentBackground && base.edgeType == CaptionStyleCompat.EDGE_TYPE_NONE) {
            // Without a background, an outline keeps the text readable over bright video.
            CaptionStyleCompat.EDGE_TYPE_OUTLINE
        } else base.edgeType,
        base.edgeColor,
        // The base typeface is only replaced when bold is active.
        if (boldText) Typeface.create(base.typeface ?: Typeface.DEFAULT, Typeface.BOLD)
        else base.typeface
    )

    /**
     * Declared after style() but read there at call time, so the order has no effect.
     */
    var boldText: Boolean
        // Default on.
        get() = preferences.getBoolean("bold_text", true)
        set(value) = preferences.edit().putBoolean("bold_text", value).apply()

    fun applyTo(view: PlayerView) {
        val subtitleView = view.subtitleView ?: return

        // Re-apply the current cues with the chosen vertical position.
        view.player?.let { subtitleView.setCues(positionedCues(it.currentCues.cues)) }

        // True if any appearance setting is active. If false, the view follows
        // "Caption appearance" in the system accessibility settings.
        val hasGlobalOverride = transparentBackground || boldText

        // When a global override is active, disable ExoPlayer's embedded styling
        // because otherwise it will override our chosen font/bold selection.
        subtitleView.setApplyEmbeddedStyles(!hasGlobalOverride)
        // Embedded font sizes are kept only without overrides and at the default size.
        subtitleView.setApplyEmbeddedFontSizes(!hasGlobalOverride && sizePercent == 100)

        // Scale the default text size by the chosen size and the system font scale.
        val captioningManager = view.context.getSystemService(Context.CAPTIONING_SERVICE)
                // A null manager leaves fontScale at 1 and the style at
                // CaptionStyleCompat.DEFAULT.
                as? CaptioningManager
        // Example: with sizePercent 130 and fontScale 1.5 the fraction is the default times 1.95.
        val size = ((SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * sizePercent) / 100f) *
                (captioningManager?.fontScale ?: 1f)
        subtitleView.setFractionalTextSize(size)

        if (!hasGlobalOverride) {
            // Follow system "Caption appearance" — don't touch the style at all.
            subtitleView.setUserDefaultStyle()
            // Returning here skips setStyle, leaving the system style in place.
            return
        }

        val userStyle =
            captioningManager?.userStyle
                ?.let { CaptionStyleCompat.createFromCaptionStyle(it) }
                ?: CaptionStyleCompat.DEFAULT

        subtitleView.setStyle(style(userStyle))
    }

    companion object {
        const val DEFAULT_POSITION = 3

        /**
         * (ISO 639 code, label). "" means the device's preference, "off" disables
         * subtitles; the remaining entries are sorted by label.
         */
        val LANGUAGES: List<Pair<String, String>> = buildList {
            // "" and "off" lead the list ahead of the sorted languages; the setter only accepts
            // codes from this list.
            add("" to "Automatic (device preference)")
            add("off" to "Off")
            Locale.getISOLanguages()
                .map { it to Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH) }
                .distinctBy { it.first }
                .sortedBy { it.second }
                .forEach { add(it) }
        }

        /**
         * Every entry must also be in LANGUAGES, or the language setter rejects it.
         */
        val COMMON_LANGUAGES = listOf("", "off", "en", "ur", "hi", "ar", "es", "fr", "de", "pt", "zh", "ja", "ko")

        val SIZES = listOf(80, 100, 130)
        val SIZE_LABELS = listOf("Small", "Medium", "Large")
    }
}
