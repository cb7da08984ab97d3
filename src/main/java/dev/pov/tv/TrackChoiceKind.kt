package dev.pov.tv

/** What a track menu row does: leave the choice to the player, turn the type off, or pick a track. */
internal enum class TrackChoiceKind { AUTOMATIC, OFF, TRACK }
