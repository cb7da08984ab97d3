/*
 * Holds one catalog's type, id and display name as immutable values.
 */
package dev.pov.tv.data

data class AddonCatalog(val type: String, val id: String, val name: String)
