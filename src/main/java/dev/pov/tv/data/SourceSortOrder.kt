/*
 * Sorts source items by quality height and then by size, with the direction of each configurable.
 * Missing or non-positive values always sort last, whatever the direction.
 */
package dev.pov.tv.data

data class SourceSortOrder(
    val qualityDescending: Boolean = true,
    val sizeAscending: Boolean = true,
) {
    /**
     * With the defaults, the highest quality comes first and size breaks ties. For example, two
     * 1080 items of 2 GB and 1 GB are ordered with the 1 GB item first.
     */
    fun sorted(sources: List<SourceItem>): List<SourceItem> = sources.sortedWith(
        Comparator { first, second ->
            val quality = compareKnown(
                first.qualityHeight?.takeIf { it > 0 },
                second.qualityHeight?.takeIf { it > 0 },
                ascending = !qualityDescending,
            )
            if (quality != 0) quality else compareKnown(
                first.sizeBytes?.takeIf { it > 0L },
                second.sizeBytes?.takeIf { it > 0L },
                ascending = sizeAscending,
            )
        },
    )

    /**
     * Null always ranks after a known value, so unknown entries stay at the end in either
     * direction.
     */
    private fun <T : Comparable<T>> compareKnown(left: T?, right: T?, ascending: Boolean): Int = when {
        left == null && right == null -> 0
        left == null -> 1
        right == null -> -1
        ascending -> left.compareTo(right)
        else -> right.compareTo(left)
    }
}
