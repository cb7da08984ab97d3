package dev.pov.tv.data

/** A video file that can be picked for playback. */
data class VideoCandidate(val id: Long, val name: String, val size: Long)
