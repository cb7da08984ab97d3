/*
 * Stores an ordering of home row ids and a set of hidden ids as JSON string arrays through the get
 * and put callbacks, parsing them again on every property access. arrange and visible apply the
 * stored state to whichever rows are available now, while move, setVisible, forget and reset
 * rewrite the stored arrays. revision joins the raw stored strings so callers can compare one
 * value to spot a change.
 */
package dev.pov.tv.data

import org.json.JSONArray

/** Persists the order and visibility of home rows through the given key-value accessors. */
class HomeRows(
    private val get: (String) -> String?,
    private val put: (String, String?) -> Unit,
) {
    val order: List<String> get() = list(ORDER)
    val hidden: Set<String> get() = list(HIDDEN).toSet()
    val customized: Boolean get() = order.isNotEmpty() || hidden.isNotEmpty()

    /**
     * Known ids come first in stored order, then the rest in their given order, e.g. order [b, a]
     * with available [a, c, b] gives [b, a, c].
     */
    fun <T> arrange(available: List<T>, id: (T) -> String): List<T> {
        val ranks = order.withIndex().associate { it.value to it.index }
        if (ranks.isEmpty()) return available
        val known = available.filter { ranks.containsKey(id(it)) }.sortedBy { ranks.getValue(id(it)) }
        return known + available.filterNot { ranks.containsKey(id(it)) }
    }

    fun <T> visible(available: List<T>, id: (T) -> String): List<T> {
        // Read once, because the getter parses the stored JSON on each access.
        val hidden = this.hidden
        return arrange(available, id).filterNot { hidden.contains(id(it)) }
    }

    fun move(current: List<String>, rowId: String, up: Boolean) {
        val rows = current.toMutableList()
        val from = rows.indexOf(rowId)
        val to = if (up) from - 1 else from + 1
        // Nothing is written when the id is absent or already at the edge in the chosen direction.
        if (from < 0 || to !in rows.indices) return
        rows[from] = rows[to]
        rows[to] = rowId
        // Stored ids not in the current list are appended after it, so rows that are unavailable
        // now keep a place in the saved order.
        put(ORDER, JSONArray(rows + order.filterNot { it in rows }).toString())
    }

    fun setVisible(rowId: String, on: Boolean) {
        val next = if (on) hidden - rowId else hidden + rowId
        put(HIDDEN, JSONArray(next.toList()).toString())
    }

    fun forget(prefix: String) {
        put(ORDER, JSONArray(order.filterNot { it.startsWith(prefix) }).toString())
        put(HIDDEN, JSONArray(hidden.filterNot { it.startsWith(prefix) }).toString())
    }

    fun reset() {
        put(ORDER, null)
        put(HIDDEN, null)
    }

    private fun list(key: String): List<String> {
        // A missing key or malformed JSON reads as an empty list, which arrange treats as no
        // custom order.
        val raw = get(key) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).map(array::getString)
        } catch (e: Exception) {
            emptyList()
        }
    }

    val revision: String get() = "${get(ORDER).orEmpty()}|${get(HIDDEN).orEmpty()}"

    companion object {
        private const val ORDER = "home_rows.order"
        private const val HIDDEN = "home_rows.hidden"
    }
}
