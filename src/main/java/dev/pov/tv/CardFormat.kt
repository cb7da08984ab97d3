package dev.pov.tv

/** The shape of catalog cards: upright posters or wide landscape frames. */
internal enum class CardFormat { POSTER, LANDSCAPE }
