package com.seldaro.printing.util

/**
 * Output of a Floyd-Steinberg pass: 1 bit per pixel packed MSB-first into
 * `bytes`, each row padded to a byte boundary.
 */
data class DitherOutput(val widthBytes: Int, val heightPx: Int, val bytes: ByteArray) {
    /**
     * Array contents are compared, since default data class equality compares ByteArray by
     * reference.
     */
    override fun equals(other: Any?): Boolean =
        other is DitherOutput &&
            widthBytes == other.widthBytes &&
            heightPx == other.heightPx &&
            bytes.contentEquals(other.bytes)

    override fun hashCode(): Int =
        widthBytes * 31 + heightPx * 31 + bytes.contentHashCode()
}
