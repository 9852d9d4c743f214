package com.seldaro.printing.util

object Dither {
    fun floydSteinberg(bitmap: Bitmap, threshold: Int = 128): DitherOutput {
        val width = bitmap.width
        val height = bitmap.height
        // Rounds up, so width 10 gives 2 bytes and the last 6 bits stay zero.
        val widthBytes = (width + 7) / 8

        // Grayscale buffer with a row stride of `width`; it also accumulates
        // the diffused error during the second pass.
        val lum = FloatArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                lum[y * width + x] = rgbToLuminance(bitmap.getPixel(x, y))
            }
        }

        val out = ByteArray(widthBytes * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val idx = y * width + x
                val old = lum[idx]
                // Diffused error can push values outside 0..255, and the threshold still applies
                // to them.
                val newPx = if (old < threshold) 0f else 255f
                lum[idx] = newPx

                val err = old - newPx
                diffuseError(lum, idx, x, y, width, height, err)

                // In ESC/POS raster packed format bit=1 means "print black/inked".
                // Set the bit only when this output pixel is black.
                if (newPx == 0f) packInkedPixel(out, widthBytes, x, y)
            }
        }

        return DitherOutput(widthBytes = widthBytes, heightPx = height, bytes = out)
    }

    private fun diffuseError(
        lum: FloatArray,
        idx: Int,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        err: Float,
    ) {
        // Floyd-Steinberg weights 7, 3, 5 and 1 out of 16. Only pixels not yet visited receive
        // error, so shares that would fall past an edge are dropped.
        if (x + 1 < width) lum[idx + 1] += err * 7 / 16
        if (y + 1 < height) {
            if (x > 0) lum[idx + width - 1] += err * 3 / 16
            lum[idx + width] += err * 5 / 16
            if (x + 1 < width) lum[idx + width + 1] += err * 1 / 16
        }
    }

    private fun packInkedPixel(out: ByteArray, widthBytes: Int, x: Int, y: Int) {
        val byteIdx = y * widthBytes + x / 8
        // Pixels are packed MSB-first: x=0 sets bit 7 (0x80), and x=9 sets bit 6 of the row's
        // second byte.
        val bitIdx = 7 - (x % 8)
        out[byteIdx] = (out[byteIdx].toInt() or (1 shl bitIdx)).toByte()
    }
}
