package dev.pov.tv.data

/** A file of an Offcloud download with its HTTPS link. */
data class OffcloudFile(val id: Long, val name: String, val size: Long, val url: String)
