/*
 * Describes one subtitle file by URL, language, label, MIME type and integer score.
 */
package dev.pov.tv.data

data class ExternalSubtitle(
    val url: String,
    val language: String,
    val label: String,
    val mime: String,
    val score: Int,
)
