package dev.pov.tv

import dev.pov.tv.data.CatalogApi

/** Home: the catalog shelves. */
internal fun MainActivity.homeScreen() {
    val loading = message("Loading…")
    background({ CatalogApi().homeShelves() }) { shelves ->
        body.removeView(loading)
        shelves.filter { it.items.isNotEmpty() }.forEach { shelf -> shelf(shelf.title, shelf.items) }
        val unavailable = shelves.filter { it.unavailable }
        if (unavailable.isNotEmpty() && unavailable.size == shelves.size) {
            message("The catalogs could not be reached. Check your connection and try again.")
        }
        focusContent()
    }
}
