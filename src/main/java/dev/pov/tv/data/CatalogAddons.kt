package dev.pov.tv.data

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Catalog-only metadata add-ons stored locally. A catalog add-on is a self-declaring
 * manifest (a catalogs list plus its base address). Up to [MAX] of them can be stored.
 */
class CatalogAddons(
    private val get: (String) -> String,
    private val put: (String, String) -> Unit,
    private val fetch: (String) -> JSONObject = { Net.json(it) },
) {
    constructor(store: SecureStore) : this({ store.get(it) }, { k, v -> store.put(k, v) })

    fun load(): List<CatalogAddon> = try {
        val raw = get(KEY)
        // A blank stored value means nothing has been saved yet.
        val array = if (raw.isBlank()) JSONArray() else JSONArray(raw)
        List(array.length()) { array.getJSONObject(it) }.map { json ->
            val c = json.getJSONArray("catalogs")
            CatalogAddon(
                json.getString("id"),
                json.getString("name"),
                json.getString("address"),
                List(c.length()) { i -> c.getJSONObject(i) }.map { row ->
                    AddonCatalog(row.getString("type"), row.getString("id"), row.getString("name"))
                },
            )
        }
    } catch (e: Exception) {
        // Any malformed or partial stored JSON yields an empty list rather than a partial one.
        emptyList()
    }

    /** Replace the stored list. Throws if more than [MAX] are passed. */
    fun save(addons: List<CatalogAddon>) {
        // Checked before anything is written, so an oversized list leaves the stored value
        // unchanged.
        require(addons.size <= MAX) { "You can add up to $MAX catalog add-ons." }
        val array = JSONArray()
        addons.forEach { addon ->
            val catalogs = JSONArray()
            addon.catalogs.forEach { catalog ->
                catalogs.put(JSONObject().put("type", catalog.type).put("id", catalog.id).put("name", catalog.name))
            }
            array.put(JSONObject().put("id", addon.id).put("name", addon.name).put("address", addon.address).put("catalogs", catalogs))
        }
        put(KEY, array.toString())
    }

    /**
     * Fetch a manifest and return its display name together with the catalogs it declares
     * that need no required search/extra inputs.
     */
    fun inspect(address: String): Pair<String, List<AddonCatalog>> {
        val base = SourceProviders.endpoint(address)
        val manifest = fetch("$base/manifest.json")
        // The name is trimmed and capped at 50 characters, with a fallback when blank.
        return manifest.optString("name").trim().take(50).ifBlank { "Catalog add-on" } to parseCatalogs(manifest)
    }

    /** Build a client-assigned add-on from a manifest address and the selected catalogs. */
    fun create(address: String, name: String, catalogs: List<AddonCatalog>): CatalogAddon =
        CatalogAddon(UUID.randomUUID().toString(), name, SourceProviders.endpoint(address), catalogs)

    /** Fetch one [catalog] page from an add-on. */
    fun items(addon: CatalogAddon, catalog: AddonCatalog, skip: Int = 0): List<MediaItemData> {
        // The first page omits the skip segment; later pages add it before the ".json" suffix.
        val query = if (skip > 0) "/skip=$skip" else ""
        // The catalog id is encoded because it becomes a path segment.
        val url = "${addon.address}/catalog/${catalog.type}/${Net.encode(catalog.id)}$query.json"
        return parser.parseCatalog(fetch(url), catalog.type)
    }

    companion object {
        const val KEY = "catalogs.addons.v1"
        const val MAX = 12
        /**
         * Used only to parse fetched JSON; its callback throws if ever invoked.
         */
        private val parser = CatalogApi { throw UnsupportedOperationException() }

        /** Only requirement-free catalogs can be listed without search or extra inputs. */
        internal fun parseCatalogs(manifest: JSONObject): List<AddonCatalog> {
            val array = manifest.optJSONArray("catalogs") ?: return emptyList()
            // Duplicate type and id pairs keep only the first entry.
            return List(array.length()) { i -> array.optJSONObject(i) }.mapNotNull content@{ catalog ->
                if (catalog == null) return@content null
                val type = catalog.optString("type")
                val id = catalog.optString("id")
                // Only movie and series catalogs with a non-blank id are kept; any other type is
                // dropped.
                if (type !in setOf("movie", "series") || id.isBlank()) return@content null
                val required = mutableSetOf<String>()
                val requiredArray = catalog.optJSONArray("extraRequired")
                if (requiredArray != null) for (j in 0 until requiredArray.length()) required.add(requiredArray.optString(j))
                val extra = catalog.optJSONArray("extra")
                if (extra != null) for (j in 0 until extra.length()) {
                    val option = extra.optJSONObject(j)
                    if (option?.optBoolean("isRequired") == true) required.add(option.optString("name"))
                }
                // A catalog needing any input, whether listed in extraRequired or flagged
                // isRequired in extra, is skipped.
                if (required.isNotEmpty()) return@content null
                val base = catalog.optString("name").trim().ifBlank { id }
                // Label is the trimmed name or the id, plus a kind suffix, capped at 80
                // characters, e.g. "Top · Movies".
                AddonCatalog(type, id, "$base · ${if (type == "movie") "Movies" else "Shows"}".take(80))
            }.distinctBy { it.type to it.id }
        }

        /**
         * Row ids join add-on id, type and catalog id, e.g. "addon:abc:movie:top".
         */
        fun rowId(addon: CatalogAddon, catalog: AddonCatalog): String =
            "addon:${addon.id}:${catalog.type}:${catalog.id}"
    }
}
