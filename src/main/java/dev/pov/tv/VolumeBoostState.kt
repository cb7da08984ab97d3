/*
 * Names four volume boost states; no transitions are defined here.
 */
package dev.pov.tv

enum class VolumeBoostState {
    OFF,
    WAITING_FOR_AUDIO,
    REQUESTED,
    UNAVAILABLE,
}
