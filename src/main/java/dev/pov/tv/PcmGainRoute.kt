package dev.pov.tv

/** Where the audio goes: not yet configured, through the software gain, or around it (passthrough). */
internal enum class PcmGainRoute { WAITING, PROCESSING, BYPASSED }
