package dev.pov.tv.data

/** A download in the Offcloud cloud library; accountTag names the account that listed it. */
data class OffcloudDownload(val id: String, val name: String, val status: String, val accountTag: String)
