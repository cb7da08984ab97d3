/*
 * Holds the device and user codes, verification URL, and the interval and expiry in seconds.
 */
package dev.pov.tv.data

data class DeviceAuth(
    val deviceCode: String,
    val userCode: String,
    val verificationUrl: String,
    val intervalSeconds: Int,
    val expiresSeconds: Int,
)
