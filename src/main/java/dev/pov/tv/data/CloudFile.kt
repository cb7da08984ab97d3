package dev.pov.tv.data

/** A file inside a cloud folder. */
data class CloudFile(val id: Long, val name: String, val size: Long)
