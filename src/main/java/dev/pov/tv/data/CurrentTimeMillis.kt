package dev.pov.tv.data

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A singleton reference, so one shared instance serves as the clock.
 */
internal object CurrentTimeMillis : FunctionReferenceImpl(0, System::class.java, "currentTimeMillis", "currentTimeMillis()J", 0), () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
