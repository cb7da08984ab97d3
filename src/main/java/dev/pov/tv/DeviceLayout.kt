package dev.pov.tv

/** Fixed layout selection: phone or TV. */
object DeviceLayout {

    /**
     * Constant false, so tv is always true and canvasWidth is always 960.
     */
    val phone: Boolean = false

    /** The TV layout. */
    val tv: Boolean = !phone

    /** Layout canvas width: 400 on phones, 960 on TVs. */
    val canvasWidth: Int = if (phone) 400 else 960

}
