/*
 * Holds one page of anime titles, plus a continuation flag and offset.
 */
package dev.pov.tv.data

data class AnimePage(
    val items: List<AnimeTitle>,
    val hasMore: Boolean,
    val nextOffset: Int
)
