package dev.pov.tv

/** Where the main navigation sits: a rail on the left or a bar across the top. */
internal enum class NavigationPlacement { RAIL, TOP }
