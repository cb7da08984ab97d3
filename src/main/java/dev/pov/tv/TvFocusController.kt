/*
 * Drives D-pad focus over the visible, enabled, focusable descendants ("leaves") of a body inside
 * a ScrollView, rebuilding that leaf list on every call. Up and down moves group leaves into rows
 * by their nearest horizontal LinearLayout, while left and right moves use FocusFinder limited to
 * leaves. Each successful focus stores the leaf's key (String tag, else content description) in
 * lastKey, which first() returns to and capture() saves with the scroll offset for restore().
 * After focusing, reveal scrolls the target into view, deferring to the placement hook and
 * clearing the obstruction rect.
 */
package dev.pov.tv

import android.graphics.Rect
import android.view.FocusFinder
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

/** Moves D-pad focus between the focusable leaves of a scrolling body, row by row. */
internal class TvFocusController(private val body: ViewGroup, private val scroll: ScrollView,
    private val placement: (View) -> Boolean = { false },
    private val obstruction: () -> Rect? = { null }) {
    // Null until a leaf is focused or after reset(), so first() falls back to the first leaf.
    private var lastKey: String? = null

    init {
        // Neither container may take focus itself, so findFocus() can only land on a descendant.
        scroll.isFocusable = false
        scroll.isFocusableInTouchMode = false
        scroll.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        body.isFocusable = false
        body.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    // If nothing in the body holds focus, the last recorded key is saved instead.
    fun capture() = TvFocusSnapshot(body.findFocus()?.key() ?: lastKey, scroll.scrollY)

    fun move(direction: Int): Boolean {
        val current = body.findFocus() ?: return first()
        // Focus on a non-leaf, such as a hidden or disabled view, restarts from first().
        if (current !in leaves()) return first()
        val target = next(direction)
        when {
            target != null -> select(target)
            direction == View.FOCUS_UP -> reveal(current)
        }
        // True even when no target exists, so the key is consumed; pressing up on the top row only
        // re-reveals the current leaf.
        return true
    }

    fun next(direction: Int): View? {
        val current = body.findFocus() ?: return null
        when (direction) {
            View.FOCUS_UP, View.FOCUS_DOWN -> {
                val rows = focusRows()
                // A focused view that belongs to no row yields -1 and so no target.
                val index = rows.indexOfFirst { current in it.targets }.takeIf { it >= 0 } ?: return null
                val adjacent = rows.getOrNull(index + if (direction == View.FOCUS_DOWN) 1 else -1) ?: return null
                // Keep the column only when moving between two media grid rows;
                // otherwise land on the first target of the adjacent row.
                val targetIndex = if (rows[index].owner.tag != "media-grid-row" ||
                    adjacent.owner.tag != "media-grid-row") 0 else
                    rows[index].targets.indexOf(current).coerceAtMost(adjacent.targets.lastIndex)
                return adjacent.targets[targetIndex]
            }
            else -> {
                // A result outside the leaves is dropped, so left or right at a row edge returns
                // null.
                return FocusFinder.getInstance().findNextFocus(body, current, direction)
                    ?.takeIf { it in leaves() }
            }
        }
    }

    private fun focusRows(): List<FocusRow> {
        val targets = leaves()
        // For each ancestor below body, counts how many leaves lie beneath it.
        val leafCounts = HashMap<View, Int>()
        targets.forEach { leaf ->
            var node: View? = leaf
            while (node != null && node !== body) {
                leafCounts[node] = (leafCounts[node] ?: 0) + 1
                node = node.parent as? View
            }
        }
        fun owner(view: View): View {
            var child = view
            var parent = view.parent as? View
            while (parent != null && parent !== body) {
                val isVisualHorizontalGroup =
                    parent is LinearLayout && parent.orientation == LinearLayout.HORIZONTAL
                if (isVisualHorizontalGroup) {
                    // The nearest horizontal LinearLayout owns the row when the path
                    // to it goes through a focusable view or a single-leaf container.
                    if (child.isFocusable || leafCounts[child] == 1) return parent
                    return view
                }
                child = parent
                parent = parent.parent as? View
            }
            // A target without a horizontal owner forms its own row.
            return view
        }
        // groupBy keeps first-seen order, so rows follow the tree order of their first leaf.
        return targets.groupBy(::owner).map { FocusRow(it.key, it.value) }
    }

    fun first(): Boolean {
        // A stale lastKey whose view is gone falls through to the first leaf.
        val target = lastKey?.let(::find) ?: leaves().firstOrNull() ?: return false
        return select(target)
    }

    fun restore(snapshot: TvFocusSnapshot?): Boolean {
        val target = snapshot?.key?.let(::find)
            ?: if (snapshot?.key == null) leaves().firstOrNull() else null
        if (target == null) return false
        target.requestFocus()
        lastKey = target.key()
        // Restore the saved scroll position before revealing the target.
        snapshot?.let { scroll.scrollTo(0, it.scrollY) }
        reveal(target)
        return true
    }

    // Returns -1 when nothing is focused or the focused view is not a leaf.
    fun focusedIndex(): Int = body.findFocus()?.let(leaves()::indexOf) ?: -1

    fun restoreIndex(index: Int, scrollY: Int): Boolean {
        val leaves = leaves()
        // Negative indexes clamp to 0 and indexes past the end pick the last leaf: index 7 with
        // five leaves selects leaf 4.
        val target = leaves.getOrNull(index.coerceAtLeast(0)) ?: leaves.lastOrNull() ?: return false
        scroll.scrollTo(0, scrollY)
        if (!target.requestFocus()) return false
        lastKey = target.key()
        reveal(target)
        return true
    }

    fun hasVisibleLeafFocus(): Boolean = body.findFocus()?.let { it in leaves() } == true
    fun revealCurrent() { body.findFocus()?.let(::reveal) }
    fun reset() { lastKey = null }

    private fun find(key: String): View? = leaves().firstOrNull { it.key() == key }
    private fun View.key(): String? = tag as? String ?: contentDescription?.toString()

    private fun select(target: View): Boolean {
        val ok = target.requestFocus()
        if (ok) {
            lastKey = target.key()
            reveal(target)
        }
        return ok
    }

    private fun reveal(target: View) {
        // The placement hook returns true when it has already positioned the target.
        if (placement(target)) return
        if (focusRows().firstOrNull()?.targets?.contains(target) == true) {
            // Targets in the first row are shown from the top.
            scroll.scrollTo(0, 0)
            return
        }
        // Anything inside the featured hero aligns the viewport to the top.
        var ancestor: View? = target
        while (ancestor != null && ancestor !== body) {
            if (ancestor.tag == "featured-hero") {
                scroll.scrollTo(0, 0)
                return
            }
            ancestor = ancestor.parent as? View
        }
        target.requestRectangleOnScreen(Rect(0, 0, target.width, target.height), true)
        val blocked = obstruction() ?: return
        val visible = Rect()
        if (!target.getGlobalVisibleRect(visible) || !Rect.intersects(visible, blocked)) return
        // Example: visible bottom 900 over an obstruction starting at 850 scrolls down 62 px, the
        // 50 px overlap plus a 12 px margin.
        scroll.scrollBy(0, maxOf(visible.bottom - blocked.top + 12, 0))
    }

    private fun leaves(): List<View> = ArrayList<View>().also { visit(it, body) }
    // Depth-first and pre-order, so leaves come in tree order; invisible subtrees are skipped and
    // a focusable group's children are still visited.
    private fun visit(out: MutableList<View>, v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v !== body && v.isFocusable && v.isEnabled && v.isShown) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) visit(out, v.getChildAt(i))
    }

    private data class FocusRow(val owner: View, val targets: List<View>)
}
