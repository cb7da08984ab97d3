/*
 * Supplies the system wall-clock time in milliseconds as a plain function value.
 */
package dev.pov.tv.data

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
