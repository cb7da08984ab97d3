/*
 * Carries one debrid file's numeric id, name, size and link.
 */
package dev.pov.tv.data

data class DebridFile(
    val id: Long,
    val name: String,
    val size: Long,
    val link: String,
)
