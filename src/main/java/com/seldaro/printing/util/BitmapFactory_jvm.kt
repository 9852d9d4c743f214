package com.seldaro.printing.util

import java.awt.image.BufferedImage

fun bitmapFromArgbPixels(width: Int, height: Int, pixels: IntArray): Bitmap {
    // Pixels are row-major with stride `width`; a 3x2 image needs exactly 6 ints.
    require(pixels.size == width * height) {
        "pixel buffer ${pixels.size} != ${width * height}"
    }
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    // setRGB takes ints in 0xAARRGGBB form, so the pixels pass straight through.
    image.setRGB(0, 0, width, height, pixels, 0, width)
    return Bitmap(image)
}
