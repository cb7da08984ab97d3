/*
 * Holds a theme's layout choices: navigation placement, hero and card styles, sizes in dp, text
 * sizes in sp, typeface name, letter spacing and focus scale.
 */
package dev.pov.tv

internal data class ThemeLayout(
    val navigation: NavigationPlacement,
    val hero: HeroComposition,
    val cards: CardFormat,
    val contentInsetDp: Int,
    val railWidthDp: Int,
    val headerHeightDp: Int,
    val heroHeightDp: Int,
    val cardWidthDp: Int,
    val cardHeightDp: Int,
    val cardGapDp: Int,
    val cornerRadiusDp: Int,
    val titleSizeSp: Int,
    val titleTypeface: String,
    val titleLetterSpacing: Float,
    val sectionTitleSizeSp: Int,
    val focusScale: Float,
)
