package dev.pov.tv

/** Fixed layout selection: phone or TV. */
object DeviceLayout {

    /**
     * Constant false, so tv is always true and canvasWidth is always 960.
     */
    val isPhone: Boolean = false

    /** The TV layout. */
    val tv: Boolean = !isPhone

    /** Layout canvas width: 400 on phones, 960 on TVs. */
    val canvasWidth: Int = if (isPhone) 400 else 960

}
