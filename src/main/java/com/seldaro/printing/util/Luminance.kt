package com.seldaro.printing.util

/**
 * Perceived brightness of a packed 0xAARRGGBB colour, from 0 (black) to 255 (white), with the
 * ITU-R BT.601 weights. Alpha is ignored.
 */
fun rgbToLuminance(argb: Int): Float {
    val r = (argb shr 16) and 0xFF
    val g = (argb shr 8) and 0xFF
    val b = argb and 0xFF
    return 0.299f * r + 0.587f * g + 0.114f * b
}
