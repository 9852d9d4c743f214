package com.seldaro.printing.util

import java.awt.image.BufferedImage

actual class Bitmap(private val native: BufferedImage) {
    actual val width: Int get() = native.width
    actual val height: Int get() = native.height

    /**
     * Returns packed 0xAARRGGBB in the default sRGB model, whatever the image type.
     */
    actual fun getPixel(x: Int, y: Int): Int =
        native.getRGB(x, y)

    val nativeImage: BufferedImage get() = native
}
