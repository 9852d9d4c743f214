package com.seldaro.printing.protocol.barcode

import com.seldaro.printing.util.Bitmap
import com.seldaro.printing.util.bitmapFromArgbPixels

/**
 * Renders barcode bar/module data into black-and-white ARGB bitmaps.
 */
object BarcodeBitmap {
    /**
     * Fully opaque ARGB values; toInt keeps the bit pattern, so BLACK is negative.
     */
    private const val BLACK = 0xFF000000.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()

    /**
     * Renders Code128 [barWidths] (in modules) as a bitmap where every module is [moduleWidthPx]
     * wide and [heightPx] tall, alternating black/white starting with black.
     * An empty input yields a 1-pixel-wide white bitmap.
     */
    fun fromCode128(barWidths: IntArray, moduleWidthPx: Int = 2, heightPx: Int = 80): Bitmap {
        require(moduleWidthPx >= 1)
        require(heightPx >= 1)
        if (barWidths.isEmpty()) {
            return bitmapFromArgbPixels(1, heightPx, IntArray(heightPx) { WHITE })
        }

        val totalModules = barWidths.sum()
        // Example: widths [2,1,3] at moduleWidthPx 2 give 6 modules and 12 px; bars fill x 0-3 and
        // 6-11.
        val widthPx = totalModules * moduleWidthPx
        val pixels = IntArray(widthPx * heightPx) { WHITE }

        var cursor = 0
        var isBar = true
        // Even-indexed widths are always bars and odd ones spaces, so a space only advances
        // cursor.
        for (w in barWidths) {
            val pxWidth = w * moduleWidthPx
            if (isBar) fillBlackColumn(pixels, widthPx, heightPx, cursor, pxWidth)
            cursor += pxWidth
            isBar = !isBar
        }
        return bitmapFromArgbPixels(widthPx, heightPx, pixels)
    }

    private fun fillBlackColumn(pixels: IntArray, width: Int, heightPx: Int, xStart: Int, colWidthPx: Int) {
        for (y in 0 until heightPx) {
            for (dx in 0 until colWidthPx) {
                // Row-major layout: pixel (x, y) sits at y * width + x.
                pixels[y * width + (xStart + dx)] = BLACK
            }
        }
    }

    /**
     * Renders an EAN-13 module sequence as a bitmap, one [moduleWidthPx]-wide column per module;
     * modules equal to 1 are drawn black. An empty input yields a 1-pixel-wide white bitmap.
     */
    fun fromEan13(modules: IntArray, moduleWidthPx: Int = 2, heightPx: Int = 80): Bitmap {
        require(moduleWidthPx >= 1)
        require(heightPx >= 1)
        if (modules.isEmpty()) {
            return bitmapFromArgbPixels(1, heightPx, IntArray(heightPx) { WHITE })
        }

        val widthPx = modules.size * moduleWidthPx
        val pixels = IntArray(widthPx * heightPx) { WHITE }
        for (m in modules.indices) {
            // Any module value other than 1 stays white.
            if (modules[m] == 1) fillBlackColumn(pixels, widthPx, heightPx, m * moduleWidthPx, moduleWidthPx)
        }
        return bitmapFromArgbPixels(widthPx, heightPx, pixels)
    }
}
