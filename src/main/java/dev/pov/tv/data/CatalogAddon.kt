/*
 * Holds one stored catalog add-on: its id, name, base address and selected catalogs.
 */
package dev.pov.tv.data

data class CatalogAddon(val id: String, val name: String, val address: String, val catalogs: List<AddonCatalog>)
