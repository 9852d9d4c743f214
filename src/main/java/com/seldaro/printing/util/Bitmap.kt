/*
 * Wraps a BufferedImage, exposing its size, single pixels as packed ARGB ints, and the image
 * itself.
 */
package com.seldaro.printing.util

import java.awt.image.BufferedImage

class Bitmap(private val native: BufferedImage) {
    val width: Int get() = native.width
    val height: Int get() = native.height

    /**
     * getRGB returns the pixel converted to the default ARGB model and throws for out-of-bounds
     * coordinates.
     */
    fun getPixel(x: Int, y: Int): Int =
        native.getRGB(x, y)

    val nativeImage: BufferedImage get() = native
}
