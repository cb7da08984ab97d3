/*
 * Lists the four causes a compatibility issue can report.
 */
package dev.pov.tv

enum class VideoCompatibilityReason {
    EXCEEDS_CAPABILITIES,
    UNSUPPORTED,
    NO_VIDEO,
    NO_SELECTED_VIDEO,
}
