/*
 * Holds one saved add-on provider, which is enabled by default.
 */
package dev.pov.tv.data

data class SourceProvider(
    val id: String,
    val name: String,
    val address: String,
    val enabled: Boolean = true,
)
