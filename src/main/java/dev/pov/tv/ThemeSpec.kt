/*
 * Each theme pairs a ThemePalette of opaque ARGB colours with a ThemeLayout of sizes, under a
 * stable string id that fromId turns back into an entry. The colours are written as hex Long
 * literals and narrowed with toInt(), which keeps the same 32 bits. The layout fields that belong
 * to the unused navigation style are set to 0.
 */
package dev.pov.tv

/** A selectable look: its colours and its layout. */
internal enum class ThemeSpec(
    val id: String,
    val displayName: String,
    val palette: ThemePalette,
    val layout: ThemeLayout,
) {
    /**
     * A dark theme with a side rail (railWidthDp 168, headerHeightDp 0) and portrait poster cards
     * of 120 by 180, a 2:3 ratio; fromId also falls back to it.
     */
    CINEMA(
        "cinema",
        "Cinema",
        ThemePalette(
            background = 0xFF0E1116.toInt(),
            panel = 0xFF1A1F27.toInt(),
            text = 0xFFF2F4F7.toInt(),
            muted = 0xFF9AA3AF.toInt(),
            accent = 0xFFE5A00D.toInt(),
            secondaryAccent = 0xFFE5484D.toInt(),
            buttonText = 0xFF111111.toInt(),
            border = 0xFF2C333D.toInt(),
            navSelected = 0xFF2A3340.toInt(),
            progress = 0xFFE5A00D.toInt(),
        ),
        ThemeLayout(
            navigation = NavigationPlacement.RAIL,
            hero = HeroComposition.FULL_BLEED,
            cards = CardFormat.POSTER,
            contentInsetDp = 32,
            railWidthDp = 168,
            headerHeightDp = 0,
            heroHeightDp = 220,
            cardWidthDp = 120,
            cardHeightDp = 180,
            cardGapDp = 14,
            cornerRadiusDp = 8,
            titleSizeSp = 28,
            titleTypeface = "sans-serif-medium",
            titleLetterSpacing = 0f,
            sectionTitleSizeSp = 18,
            focusScale = 1.08f,
        ),
    ),
    /**
     * A light theme with a top header (headerHeightDp 56, railWidthDp 0) and landscape cards of
     * 200 by 112, close to 16:9, with a smaller focus zoom of 1.05.
     */
    STUDIO(
        "studio",
        "Studio",
        ThemePalette(
            background = 0xFFF4F1EA.toInt(),
            panel = 0xFFFFFFFF.toInt(),
            text = 0xFF1B1B1F.toInt(),
            muted = 0xFF5F6368.toInt(),
            accent = 0xFF1F6FEB.toInt(),
            secondaryAccent = 0xFF8250DF.toInt(),
            buttonText = 0xFFFFFFFF.toInt(),
            border = 0xFFD0CCC3.toInt(),
            navSelected = 0xFFDCE6F7.toInt(),
            progress = 0xFF1F6FEB.toInt(),
        ),
        ThemeLayout(
            navigation = NavigationPlacement.TOP,
            hero = HeroComposition.SPLIT,
            cards = CardFormat.LANDSCAPE,
            contentInsetDp = 40,
            railWidthDp = 0,
            headerHeightDp = 56,
            heroHeightDp = 200,
            cardWidthDp = 200,
            cardHeightDp = 112,
            cardGapDp = 16,
            cornerRadiusDp = 4,
            titleSizeSp = 26,
            titleTypeface = "serif",
            titleLetterSpacing = 0.02f,
            sectionTitleSizeSp = 17,
            focusScale = 1.05f,
        ),
    );

    /**
     * The match is on id alone and is exact, so "studio" gives STUDIO, while "Studio" or a null id
     * gives CINEMA.
     */
    companion object {
        /** A missing or unknown id gives the first theme. */
        fun fromId(id: String?): ThemeSpec = entries.firstOrNull { it.id == id } ?: CINEMA
    }
}
