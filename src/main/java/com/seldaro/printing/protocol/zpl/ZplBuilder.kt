package com.seldaro.printing.protocol.zpl

/**
 * A fluent ZPL II builder.
 *
 * Produces a ZPL command string with no separators between commands.
 */
class ZplBuilder {

    /**
     * Commands concatenate in call order, and start() and end() must bracket every field.
     */
    private val sb = StringBuilder()

    // ==================== LABEL SETUP ====================

    fun start(): ZplBuilder { sb.append("^XA"); return this }

    fun end(): ZplBuilder { sb.append("^XZ"); return this }

    fun fieldOrigin(x: Int, y: Int): ZplBuilder {
        sb.append("^FO$x,$y"); return this
    }

    fun fieldData(data: String): ZplBuilder {
        // ^FH enables hex escapes with '_' as the indicator, so every field passes through
        // hexEscape before output.
        sb.append("^FH^FD").append(hexEscape(data)).append("^FS"); return this
    }

    /**
     * Encodes the characters that ZPL treats as command prefixes, and the
     * ^FH hex indicator itself, as hex escapes so the text prints literally.
     */
    private fun hexEscape(data: String): String {
        val out = StringBuilder(data.length)
        // For example, "A^B_C" becomes "A_5EB_5FC".
        for (c in data) {
            when (c) {
                '^' -> out.append("_5E")
                '~' -> out.append("_7E")
                '_' -> out.append("_5F")
                else -> out.append(c)
            }
        }
        return out.toString()
    }

    /**
     * ^A0 selects the scalable font. A width of 0 lets the printer derive the width from the
     * height.
     */
    fun font(height: Int, width: Int = 0): ZplBuilder {
        sb.append("^A0N,$height,$width"); return this
    }

    fun graphicBox(
        width: Int,
        height: Int,
        thickness: Int = 1,
        color: Char = 'B',
        rounding: Int = 0
    ): ZplBuilder {
        // Color is 'B' (black) or 'W' (white). The box is closed with ^FS like any field.
        sb.append("^GB$width,$height,$thickness,$color,$rounding^FS"); return this
    }

    // ==================== BARCODES ====================

    /**
     * Adds a Code 128 barcode (^BC).
     */
    fun barcodeCode128(data: String, height: Int = 60, interpretLine: Boolean = true): ZplBuilder {
        val interp = if (interpretLine) 'Y' else 'N'
        sb.append("^BCN,$height,$interp,N,N") // last N = no UCC check digit
        fieldData(data)
        return this
    }

    /**
     * ^BE EAN-13 (ISBN).
     */
    fun barcodeEan13(data: String, height: Int = 60, interpretLine: Boolean = true): ZplBuilder {
        val interp = if (interpretLine) 'Y' else 'N'
        // The parameters are orientation N, bar height, interpretation line, and no line above the
        // barcode.
        sb.append("^BEN,$height,$interp,N")
        fieldData(data)
        return this
    }

    /**
     * QR Code (^BQ).
     *
     * Uses Model 2 (the standard), error correction M by default.
     */
    fun qrCode(data: String, magnification: Int = 5, errorCorrection: Char = 'M'): ZplBuilder {
        // ^BQN,2,<mag>,<ecc>,<mask>
        sb.append("^BQN,2,$magnification,$errorCorrection,7")
        // The "<ecc>A," prefix in the field data carries the error-correction letter and automatic
        // input mode ahead of the payload.
        fieldData("${errorCorrection}A,$data")
        return this
    }

    // ==================== GRAPHICS ====================

    /**
     * Raster image field via ^GF (Graphic Field).
     *
     * Each bitmap byte is written as two uppercase hex digits.
     */
    fun graphicField(widthBytes: Int, heightPx: Int, bitmap: ByteArray): ZplBuilder {
        // ^GFA takes a byte count, not a pixel count. A 100 px row needs 13 bytes, so 50 rows give
        // 650.
        val total = widthBytes * heightPx
        sb.append("^GFA,$total,$total,$widthBytes,")
        for (b in bitmap) {
            // toUByte keeps bytes of 0x80 and above positive, so -1 prints as "FF". padStart turns
            // 0x0A into "0A".
            sb.append(b.toUByte().toString(16).padStart(2, '0').uppercase())
        }
        sb.append("^FS")
        return this
    }

    // ==================== LABEL FORMAT ====================

    /** Set label print quantity (^PQ). */
    fun printQuantity(n: Int): ZplBuilder { sb.append("^PQ$n"); return this }

    /** Label home offset (^LH). */
    fun labelHome(x: Int, y: Int): ZplBuilder { sb.append("^LH$x,$y"); return this }

    /** Print width in dots (^PW). */
    fun printWidth(dots: Int): ZplBuilder { sb.append("^PW$dots"); return this }

    /** Label length in dots (^LL). */
    fun labelLength(dots: Int): ZplBuilder { sb.append("^LL$dots"); return this }

    /** Raw ZPL passthrough. */
    fun raw(zpl: String): ZplBuilder { sb.append(zpl); return this }

    /** Build the final ZPL byte array. */
    fun build(): ByteArray = sb.toString().encodeToByteArray()

    /** Get the built ZPL as a String. */
    fun buildString(): String = sb.toString()
}
