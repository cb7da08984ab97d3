/*
 * Builds Settings sections for the TMDB key and region, catalog add-ons, home rows and theme;
 * tmdbCatalog picks TMDB whenever a key is stored. Values are kept in SecureStore, and most
 * changes redraw the page through refresh. A new TMDB key is checked on a background thread before
 * it is stored. A new add-on is read in the background, then a pushed screen picks its catalogs
 * and saves it. Arranging rows loads every home shelf once, lists them after Continue Watching,
 * and moves or hides them by id through homeRows.
 */
package dev.pov.tv

import android.content.Context
import android.widget.TextView
import dev.pov.tv.data.AddonCatalog
import dev.pov.tv.data.CatalogAddons
import dev.pov.tv.data.SecureStore
import dev.pov.tv.data.TmdbCatalog

/** The SecureStore slots of the TMDB key and its region. */
internal const val TMDB_KEY = "tmdb.key"
/**
 * The region falls back to "US" wherever none is stored.
 */
internal const val TMDB_REGION = "tmdb.region"
/**
 * The region codes the picker offers, in this order.
 */
private val REGIONS = listOf("US", "GB", "CA", "AU", "DE", "FR", "ES", "IT", "NL", "SE", "JP", "BR", "IN")

/** TMDB's catalogs when a key is saved, else null (the Cinemeta catalogs serve). */
internal fun Context.tmdbCatalog(): TmdbCatalog? {
    val store = SecureStore(this)
    // The second argument is the value used when the slot is empty.
    return if (store.has(TMDB_KEY)) TmdbCatalog(this, store[TMDB_KEY], store[TMDB_REGION, "US"]) else null
}

/** Settings: the TMDB key (checked with TMDB before it is saved) and the region of its cinema shelf. */
internal fun MainActivity.tmdbSettings() {
    val store = SecureStore(this)
    val region = store[TMDB_REGION, "US"]
    section("TMDB")
    // status is kept so the key check can overwrite its text in place.
    val status = message(if (store.has(TMDB_KEY)) "Home, Movies and Shows use TMDB's catalogs." else
        "Add a TMDB API key (v3) or read access token (v4) to browse TMDB's catalogs instead of Cinemeta's.")
    buttons(button(if (store.has(TMDB_KEY)) "Change TMDB key" else "Set TMDB key", "tmdb:key") {
        // The dialog starts with the stored key. An empty answer removes the key, after which
        // tmdbCatalog returns null and Cinemeta's catalogs serve.
        ask("TMDB API key or read access token", store[TMDB_KEY]) { key ->
            if (key.isEmpty()) {
                store.remove(TMDB_KEY)
                refresh()
                return@ask
            }
            status.text = "Checking the key with TMDB…"
            // Validation uses the region read when the page was drawn. Only a successful check
            // stores the key; a failure replaces the status text and stores nothing.
            background({ TmdbCatalog(this, key, region).validate() }, onError = { status.text = uiErrorMessage(it) }) {
                store.put(TMDB_KEY, key)
                refresh()
            }
        }
    }, button("Region: $region", "tmdb:region") {
        // The current region is marked; picking one stores it and redraws.
        pick("Region", REGIONS.map { code -> PlayerSheetChoice(code, code == region) { store.put(TMDB_REGION, code); refresh() } })
    })
}

/** Settings: the catalog add-ons whose catalogs become home rows; add one by its address, or remove one. */
internal fun MainActivity.catalogAddonSettings() {
    val addons = CatalogAddons(SecureStore(this))
    // saved is read once per drawing; removal reloads the list from the store before filtering.
    val saved = addons.load()
    section("Catalog add-ons")
    val status = message(if (saved.isEmpty()) "Add a catalog add-on to show its catalogs on Home." else
        saved.joinToString("\n") { addon -> "${addon.name}: ${addon.catalogs.joinToString(", ") { it.name }}" })
    buttons(button("Add catalog add-on", "addons:add") {
        ask("Catalog add-on address (its manifest.json)", "https://") { address ->
            status.text = "Reading the add-on…"
            background({ addons.inspect(address) }, onError = { status.text = uiErrorMessage(it) }) { (name, catalogs) ->
                chooseCatalogs(addons, address, name, catalogs)
            }
        }
    }, *saved.map { addon ->
        button("Remove ${addon.name}", "addons:remove:${addon.id}") {
            addons.save(addons.load().filterNot { it.id == addon.id })
            // Home-row entries whose ids start with this add-on's prefix are dropped along with
            // it.
            homeRows().forget("addon:${addon.id}:")
            refresh()
        }
    }.toTypedArray())
}

// The catalogs of an inspected add-on, each switched on or off; Save stores the add-on.
private fun MainActivity.chooseCatalogs(addons: CatalogAddons, address: String, name: String, catalogs: List<AddonCatalog>) {
    // Every catalog starts chosen, so each begins ticked; the set lives outside push and survives
    // redraws of this screen.
    val chosen = catalogs.toMutableSet()
    push {
        section(name)
        if (catalogs.isEmpty()) {
            message("This add-on has no catalog that can be listed without a search.")
            return@push
        }
        val status = message("Choose the catalogs to show on Home.")
        catalogs.forEach { catalog ->
            val mark = { if (catalog in chosen) "✓  ${catalog.name}" else "     ${catalog.name}" }
            // The button is made with an empty action and then given its own listener, so a click
            // toggles only this mark in place without a redraw that would move focus.
            buttons(button(mark(), "catalog:${catalog.type}:${catalog.id}") {}.apply {
                setOnClickListener {
                    // remove returns false when the catalog was absent, in which case it is added,
                    // so each click flips it.
                    if (!chosen.remove(catalog)) chosen += catalog
                    text = mark()
                }
            })
        }
        buttons(button("Save add-on", "addons:save") {
            if (chosen.isEmpty()) {
                status.text = "Choose at least one catalog."
                return@button
            }
            try {
                // The chosen catalogs keep the add-on's order through the filter. On success the
                // screen goes back; any exception is shown in the status line instead.
                addons.save(addons.load() + addons.create(address, name, catalogs.filter { it in chosen }))
                @Suppress("DEPRECATION") onBackPressed()
            } catch (e: Exception) {
                status.text = uiErrorMessage(e)
            }
        })
    }
}

/** Settings: the home rows' order and visibility. */
internal fun MainActivity.homeRowSettings() {
    section("Home rows")
    val status = message("Choose the order of Home's rows and hide the ones you don't want.")
    buttons(button("Arrange home rows", "rows:arrange") { arrangeRows() }, button("Reset home rows", "rows:reset") {
        // Reset here only updates the status text; it does not redraw.
        homeRows().reset()
        status.text = "Home rows are back in their first order, all shown."
    })
}

// Every row Home can show, in the saved order, each moved up or down, hidden or shown.
private fun MainActivity.arrangeRows() {
    // Stays null until the shelves load; each pair is a row id and its title, Continue Watching
    // first.
    var available: List<Pair<String, String>>? = null
    push {
        section("Home rows")
        val rows = homeRows()
        val all = available ?: run {
            val loading = message("Loading the rows…")
            background({ homeShelves() }, onError = { loading.text = uiErrorMessage(it) }) { shelves ->
                available = listOf(CONTINUE_ROW to "Continue Watching") + shelves.map { homeRowId(it) to it.title }
                refresh()
            }
            return@push
        }
        // arrange sorts the pairs into the saved order, using the id as key.
        val arranged = rows.arrange(all) { it.first }
        val hidden = rows.hidden
        // Up and Down pass the displayed id order to move, with true meaning up. Show or Hide
        // passes the row's hidden flag, which turns a hidden row visible and a shown one hidden.
        arranged.forEach { (id, title) ->
            buttons(TextView(this).apply {
                text = if (id in hidden) "$title (hidden)" else title
                textSize = 16f
                setTextColor(if (id in hidden) theme.palette.muted else theme.palette.text)
                minWidth = dp(260)
            }, button("Up", "row:up:$id") { rows.move(arranged.map { it.first }, id, true); refresh() },
                button("Down", "row:down:$id") { rows.move(arranged.map { it.first }, id, false); refresh() },
                button(if (id in hidden) "Show" else "Hide", "row:shown:$id") { rows.setVisible(id, id in hidden); refresh() })
        }
        buttons(button("Reset", "rows:reset") { rows.reset(); refresh() })
    }
}

/** Settings: the theme; the activity is rebuilt in the new one. */
internal fun MainActivity.themeSettings() {
    section("Theme")
    buttons(button("Theme: ${theme.displayName}", "theme") {
        pick("Theme", ThemeSpec.entries.map { spec ->
            PlayerSheetChoice(spec.displayName, spec == theme) {
                if (spec != theme) {
                    ThemePreferences(this).select(spec)
                    // recreate rebuilds the activity so the chosen theme applies; picking the
                    // current theme does nothing.
                    recreate()
                }
            }
        })
    })
}
