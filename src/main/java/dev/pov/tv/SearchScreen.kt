package dev.pov.tv

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import dev.pov.tv.data.CatalogApi

private class SearchState(var query: String = "", var results: CatalogApi.SearchResults? = null)

/** Search: a text field; movies and shows matching it in media grid rows, a type that could not be searched said. */
internal fun MainActivity.searchScreen() {
    val state = keep("search") { SearchState() }
    val field = EditText(this).apply {
        tag = "search:field"
        hint = "Search movies and shows"
        setSingleLine()
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        setText(state.query)
        setTextColor(theme.palette.text)
        setHintTextColor(theme.palette.muted)
        minWidth = dp(360)
    }
    val run = {
        state.query = field.text.toString().trim()
        state.results = null
        if (state.query.isNotEmpty()) background({ CatalogApi().searchAll(state.query) }) { results ->
            state.results = results
            refresh()
        } else refresh()
    }
    field.setOnEditorActionListener { _, _, _ -> run(); true }
    buttons(field, button("Search", "search:go") { run() })
    val results = state.results ?: return
    if (results.unavailableTypes.isNotEmpty()) {
        val types = results.unavailableTypes.map { if (it == "movie") "Movies" else "Shows" }
        message("${types.joinToString(" and ")} could not be searched just now; try again later.")
    }
    if (results.items.isEmpty()) message("Nothing matches “${state.query}”.") else grid(results.items) { openDetails(it) }
}
