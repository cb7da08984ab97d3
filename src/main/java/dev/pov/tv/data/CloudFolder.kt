package dev.pov.tv.data

/** A cloud storage entry of a given [kind], with its [files] and whether it is [ready]. */
data class CloudFolder(val id: Long, val kind: String, val name: String, val ready: Boolean, val files: List<CloudFile>)
