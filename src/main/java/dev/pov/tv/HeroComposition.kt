package dev.pov.tv

/** Hero card compositions. */
enum class HeroComposition {
    /**
     * Image covers the whole card.
     */
    FULL_BLEED,
    /**
     * Card is divided into separate image and content areas.
     */
    SPLIT,
}
