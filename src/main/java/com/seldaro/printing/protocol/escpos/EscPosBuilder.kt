/*
 * Accumulates ESC/POS printer commands and text into one growing byte list, which build() turns
 * into the bytes sent to the printer. Each call appends its bytes at once and returns the same
 * builder, so the order of chained calls is the order the printer receives them. Mode changes such
 * as bold, alignment or double size stay in force for all later text until another call changes
 * them. The row helpers first replace the rupee sign according to rupeeFallback, then pad or cut
 * to a fixed character width, and then append the row through text().
 */
package com.seldaro.printing.protocol.escpos

import com.seldaro.printing.model.CodePage
import com.seldaro.printing.model.RupeeFallback

class EscPosBuilder(
    private val rupeeFallback: RupeeFallback = RupeeFallback.RsAbbreviation,
) {
    /**
     * Holds every command and text byte in call order. Nothing is ever removed, so calling build()
     * again after more calls returns the earlier bytes plus the new ones.
     */
    private val buffer = mutableListOf<Byte>()

    /**
     * ESC @ resets the printer to its power-on modes, so it belongs at the very start of a
     * receipt.
     */
    fun initialize(): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x40)
        return this
    }

    /**
     * Text is encoded as UTF-8 after the rupee replacement, and no line feed is added; newLine()
     * has to follow to print the line.
     */
    fun text(content: String): EscPosBuilder {
        val safe = rupeeSafe(content)
        buffer.addAll(safe.encodeToByteArray().toList())
        return this
    }

    /** Rows measure their columns on this form, so "Rs." is counted before they pad. */
    private fun rupeeSafe(content: String): String =
        if (rupeeFallback == RupeeFallback.RsAbbreviation) content.replace("₹", "Rs.") else content

    fun newLine(): EscPosBuilder {
        buffer.add(0x0A)
        return this
    }

    fun bold(on: Boolean): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x45); buffer.add(if (on) 0x01 else 0x00)
        return this
    }

    fun underline(on: Boolean): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x2D); buffer.add(if (on) 0x01 else 0x00)
        return this
    }

    fun alignLeft(): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x61); buffer.add(0x00)
        return this
    }

    fun alignCenter(): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x61); buffer.add(0x01)
        return this
    }

    fun alignRight(): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x61); buffer.add(0x02)
        return this
    }

    /**
     * ESC ! writes the whole print-mode byte, so doubleHeight(false) also clears double width and
     * emphasis. doubleWidth(true) called after doubleHeight(true) leaves only double width set.
     */
    fun doubleHeight(on: Boolean): EscPosBuilder {
        if (on) { buffer.add(0x1B); buffer.add(0x21); buffer.add(0x10) }
        else { buffer.add(0x1B); buffer.add(0x21); buffer.add(0x00) }
        return this
    }

    fun doubleWidth(on: Boolean): EscPosBuilder {
        if (on) { buffer.add(0x1B); buffer.add(0x21); buffer.add(0x20) }
        else { buffer.add(0x1B); buffer.add(0x21); buffer.add(0x00) }
        return this
    }

    /**
     * The default width of 32 matches the formatter's default paper width. For example, '=' with
     * width 32 gives a line of 32 '=' characters followed by a line feed.
     */
    fun separator(
        c: Char = '-',
        width: Int = 32,
    ): EscPosBuilder {
        text(c.toString().repeat(width))
        newLine()
        return this
    }

    /**
     * ESC d prints what is buffered and then feeds the given number of lines.
     */
    fun feed(lines: Int = 3): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x64); buffer.add(lines.toByte())
        return this
    }

    /**
     * The three-line feed comes before GS V so the last printed line moves past the cutter instead
     * of being cut through.
     */
    fun feedAndCut(): EscPosBuilder {
        feed(3)
        buffer.add(0x1D); buffer.add(0x56); buffer.add(0x00)
        return this
    }

    fun twoColumnRow(
        left: String,
        right: String,
        width: Int = 32,
    ): EscPosBuilder {
        val l = rupeeSafe(left)
        val r = rupeeSafe(right)
        // Both lengths are counted after the rupee replacement. For example, "Subtotal" (8) and
        // "Rs.120.00" (9) at width 32 leave 15 spaces, so the row is exactly 32 characters.
        val spaces = width - l.length - r.length
        val row = when {
            spaces > 0 -> l + " ".repeat(spaces) + r
            else -> l.take((width - r.length - 1).coerceAtLeast(0)) + " " + r
        }
        text(row)
        newLine()
        return this
    }

    fun threeColumnRow(
        col1: String,
        col2: String,
        col3: String,
        width: Int = 32,
    ): EscPosBuilder {
        // At width 32 the columns are 16, 4 (4.8 truncated) and 12; the third takes the remainder,
        // so the three always add up to width.
        val col1Width = (width * 0.5).toInt()
        val col2Width = (width * 0.15).toInt()
        val col3Width = width - col1Width - col2Width
        // The first column is left-aligned and the other two are right-aligned; each is cut to its
        // column, so the row never exceeds width.
        val c1 = rupeeSafe(col1).take(col1Width).padEnd(col1Width)
        val c2 = rupeeSafe(col2).take(col2Width).padStart(col2Width)
        val c3 = rupeeSafe(col3).take(col3Width).padStart(col3Width)
        text(c1 + c2 + c3)
        newLine()
        return this
    }

    fun setCodePage(codepage: CodePage): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x74); buffer.add(codepage.escposIndex.toByte())
        return this
    }

    fun drawerKick(
        pin: Int = 0,
        onMs: Int = 50,
        offMs: Int = 250,
    ): EscPosBuilder {
        buffer.add(0x1B); buffer.add(0x70); buffer.add(pin.toByte())
        // The pulse times are halved because ESC p counts in 2 ms units. The defaults give 25 and
        // 125, and any value over 511 ms is held at 255.
        buffer.add((onMs / 2).coerceIn(0, 255).toByte())
        buffer.add((offMs / 2).coerceIn(0, 255).toByte())
        return this
    }

    /**
     * DLE EOT asks the printer for a real-time status; the reply comes back over the printer
     * connection, not into this buffer.
     */
    fun statusQuery(n: Int = 4): EscPosBuilder {
        buffer.add(0x10); buffer.add(0x04); buffer.add(n.toByte())
        return this
    }

    fun barcode(
        type: Int,
        data: String,
        height: Int = 80,
        width: Int = 2,
    ): EscPosBuilder {
        // The module width is held to 2–6 and the bar height to 1–255, and GS H 2 places the
        // readable text below the bars.
        buffer.add(0x1D); buffer.add(0x77); buffer.add(width.coerceIn(2, 6).toByte())
        buffer.add(0x1D); buffer.add(0x68); buffer.add(height.coerceIn(1, 255).toByte())
        buffer.add(0x1D); buffer.add(0x48); buffer.add(0x02)
        buffer.add(0x1D); buffer.add(0x6B); buffer.add(type.toByte())
        buffer.addAll(data.encodeToByteArray().toList())
        // The NUL ends the data in this form of GS k, which has no length byte.
        buffer.add(0x00)
        return this
    }

    fun barcodeCode128(
        data: String,
        height: Int = 80,
        width: Int = 2,
    ): EscPosBuilder {
        buffer.add(0x1D); buffer.add(0x77); buffer.add(width.coerceIn(2, 6).toByte())
        buffer.add(0x1D); buffer.add(0x68); buffer.add(height.coerceIn(1, 255).toByte())
        buffer.add(0x1D); buffer.add(0x48); buffer.add(0x02)
        val bytes = data.encodeToByteArray()
        // GS k m n [d]: length-prefixed form (m=0x49) for CODE128.
        buffer.add(0x1D); buffer.add(0x6B); buffer.add(0x49); buffer.add(bytes.size.toByte())
        buffer.addAll(bytes.toList())
        return this
    }

    fun qrCode(
        data: String,
        errorCorrection: Int = 0x31,
        moduleSize: Int = 6,
    ): EscPosBuilder {
        buffer += listOf<Byte>(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00)
        buffer += listOf<Byte>(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, moduleSize.toByte())
        buffer += listOf<Byte>(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, errorCorrection.toByte())
        val bytes = data.encodeToByteArray()
        // The stored length counts the three function bytes (0x31 0x50 0x30) as well as the data
        // and is split low byte first. For example, 300 data bytes give 303, so pL=0x2F and
        // pH=0x01.
        val total = bytes.size + 3
        val pL = (total and 0xFF).toByte()
        val pH = ((total shr 8) and 0xFF).toByte()
        buffer += listOf<Byte>(0x1D, 0x28, 0x6B, pL, pH, 0x31, 0x50, 0x30)
        buffer.addAll(bytes.toList())
        // Storing the data only loads the symbol; this final function prints it.
        buffer += listOf<Byte>(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)
        return this
    }

    /**
     * Each width byte covers 8 horizontal pixels, so a 384-pixel-wide image has widthBytes 48, and
     * bitmap is expected to hold widthBytes × heightPx bytes, row by row.
     */
    fun rasterImage(
        widthBytes: Int,
        heightPx: Int,
        bitmap: ByteArray,
    ): EscPosBuilder {
        val xL = (widthBytes and 0xFF).toByte()
        val xH = ((widthBytes shr 8) and 0xFF).toByte()
        val yL = (heightPx and 0xFF).toByte()
        val yH = ((heightPx shr 8) and 0xFF).toByte()
        buffer += listOf<Byte>(0x1D, 0x76, 0x30, 0x00, xL, xH, yL, yH)
        buffer.addAll(bitmap.toList())
        return this
    }

    fun build(): ByteArray = buffer.toByteArray()
}
