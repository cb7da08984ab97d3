/*
 * Calls the ready callback whenever the surface is created or changes size or format, and ignores
 * its destruction.
 */
package dev.pov.tv

import android.view.SurfaceHolder

internal class SurfaceReadyCallback(private val ready: () -> Unit) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) = ready()
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = ready()
    override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
}
