/*
 * Pins down ESC/POS output byte by byte: the builder's style, layout, barcode, QR and raster
 * commands, the built-in test page, the receipt formatter's columns, rupee-sign handling, and the
 * text renderer that switches to rasterised lines for Indic scripts. The text helper runs builder
 * steps and decodes the result, so that layout can be compared as plain strings.
 */
package com.seldaro.printing.protocol

import com.seldaro.printing.api.TestPagePrintDocument
import com.seldaro.printing.bytes
import com.seldaro.printing.model.CodePage
import com.seldaro.printing.model.PaperSize
import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.ReceiptItem
import com.seldaro.printing.model.RupeeFallback
import com.seldaro.printing.protocol.escpos.EscPosBuilder
import com.seldaro.printing.protocol.escpos.EscPosReceiptFormatter
import com.seldaro.printing.protocol.escpos.EscPosTextRenderer
import com.seldaro.printing.protocol.escpos.TextLineRasterizer
import com.seldaro.printing.protocol.escpos.codepage.Devanagari
import com.seldaro.printing.queue.PrintErrorException
import com.seldaro.printing.util.bitmapFromArgbPixels
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EscPosTest {
    /**
     * Applies the given steps to a fresh builder and decodes the built bytes as UTF-8.
     */
    private fun text(build: EscPosBuilder.() -> Unit) = EscPosBuilder().apply(build).build().decodeToString()

    @Test
    fun `the builder encodes styles, alignment, code page, drawer kick, status query, feed and cut`() {
        // Each call appends its own command in call order, so the expected bytes mirror this
        // chain. doubleWidth and doubleHeight each write a separate mode command, and the drawer
        // timings of 50 ms and 1,000 ms come out as 25 and 255.
        val built = EscPosBuilder().initialize().bold(true).underline(false).alignRight().doubleWidth(true)
            .doubleHeight(false).setCodePage(CodePage.CP858).drawerKick(pin = 1, onMs = 50, offMs = 1_000)
            .statusQuery().feedAndCut().build()

        assertContentEquals(
            bytes(0x1B, 0x40, 0x1B, 0x45, 1, 0x1B, 0x2D, 0, 0x1B, 0x61, 2, 0x1B, 0x21, 0x20, 0x1B, 0x21, 0,
                0x1B, 0x74, 0x13, 0x1B, 0x70, 1, 25, 255, 0x10, 4, 4, 0x1B, 0x64, 3, 0x1D, 0x56, 0),
            built,
        )
    }

    @Test
    fun `rows pad to the width and cut what does not fit`() {
        // Padding fills the gap so that the row is exactly 16 characters. When both sides do not
        // fit, the left text is cut to 16 − 9 − 1 = 6 characters, which keeps the right column and
        // one space.
        assertEquals("Total       9.50\n", text { twoColumnRow("Total", "9.50", 16) })
        assertEquals("Descri 123456789\n", text { twoColumnRow("Description", "123456789", 16) })
        // With no width given, the three-column row is 32 characters: the name cut to 16, the
        // quantity right-aligned in 4 and the price in 12.
        assertEquals("Croissant with b  12        3.50\n", text { threeColumnRow("Croissant with butter", "12", "3.50") })
        assertEquals("=====\n", text { separator('=', 5) })
    }

    @Test
    fun `barcodes, QR codes and raster images carry their lengths`() {
        // Out-of-range arguments are clamped, with height 300 becoming 255 and width 9 becoming 6.
        // This generic barcode form ends its data with a zero byte.
        assertContentEquals(
            bytes(0x1D, 0x77, 6, 0x1D, 0x68, 255, 0x1D, 0x48, 2, 0x1D, 0x6B, 2, '1'.code, '2'.code, 0),
            EscPosBuilder().barcode(2, "12", height = 300, width = 9).build(),
        )
        // Here height 0 is raised to 1 and width 1 to 2. The Code 128 form puts a length byte (2)
        // before the data instead of ending with a terminator.
        assertContentEquals(
            bytes(0x1D, 0x77, 2, 0x1D, 0x68, 1, 0x1D, 0x48, 2, 0x1D, 0x6B, 0x49, 2, 'A'.code, 'B'.code),
            EscPosBuilder().barcodeCode128("AB", height = 0, width = 1).build(),
        )
        val qr = EscPosBuilder().qrCode("x".repeat(300)).build()
        // The store command's length is the data length plus 3, written little-endian: 300 + 3 =
        // 303 = 0x2F + 0x01 × 256.
        assertContentEquals(bytes(0x1D, 0x28, 0x6B, 0x2F, 0x01, 0x31, 0x50, 0x30), qr.copyOfRange(25, 33))
        // The QR sequence ends with the fixed eight-byte command checked here.
        assertContentEquals(bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30), qr.copyOfRange(qr.size - 8, qr.size))
        val raster = EscPosBuilder().rasterImage(48, 300, ByteArray(48 * 300)).build()
        // The raster header gives the width in bytes (48) and the height in rows, little-endian,
        // with 300 = 0x2C + 1 × 256. Exactly 48 × 300 data bytes follow it.
        assertContentEquals(bytes(0x1D, 0x76, 0x30, 0, 48, 0, 0x2C, 1), raster.copyOf(8))
        assertEquals(8 + 48 * 300, raster.size)
    }

    @Test
    fun `the rupee sign becomes Rs, only in RsAbbreviation mode`() {
        // Only RsAbbreviation rewrites the sign. RasterGlyph leaves builder text as UTF-8, just as
        // PassThrough does.
        assertEquals("Rs.5", EscPosBuilder(RupeeFallback.RsAbbreviation).text("₹5").build().decodeToString())
        assertEquals("₹5", EscPosBuilder(RupeeFallback.PassThrough).text("₹5").build().decodeToString())
        assertEquals("₹5", EscPosBuilder(RupeeFallback.RasterGlyph).text("₹5").build().decodeToString())
    }

    @Test
    fun `the test page initialises, prints its sample rows and ends with feed and cut`() {
        val page = TestPagePrintDocument.encode(EncodeOptions(PaperSize.Thermal58))

        // The page must start with initialise and centre alignment and end with feed and cut.
        assertContentEquals(bytes(0x1B, 0x40, 0x1B, 0x61, 1), page.copyOf(5))
        assertContentEquals(bytes(0x1B, 0x64, 3, 0x1D, 0x56, 0), page.copyOfRange(page.size - 6, page.size))
        val text = page.decodeToString()
        assertTrue("Printer Test Page\n" in text)
        assertTrue("TOTAL                      11.50\n" in text)
        assertTrue("5901234123457" in text)
        // Encoding twice gives identical bytes, so the page holds nothing that changes from run to
        // run.
        assertContentEquals(page, TestPagePrintDocument.encode(EncodeOptions(PaperSize.Thermal58)))
    }

    @Test
    fun `a receipt lists its items and totals, skipping empty fields and zero amounts`() {
        // With 32 columns, each labelled line pads its label so that label and value fill 32
        // characters, for example "Receipt #" padded to 28 followed by "R-17".
        val receipt = EscPosReceiptFormatter(paperWidth = 32).formatReceipt(
            businessName = "Chai Point",
            receiptNumber = "R-17",
            items = listOf(ReceiptItem("Masala chai with ginger", 2, 20.0, total = 40.0)),
            subtotal = 40.0,
            grandTotal = -3.07,
        ).decodeToString()

        assertTrue(receipt.startsWith("\u001B@\u001Ba\u0001\u001B!\u0010\u001BE\u0001Chai Point\n"))
        assertTrue("Receipt #".padEnd(28) + "R-17\n" in receipt)
        // Item rows use 16, 4 and 12 columns, which cuts the long name to 16 characters.
        assertTrue("Masala chai with" + "2".padStart(4) + "40.00".padStart(12) + "\n" in receipt)
        assertTrue("Subtotal".padEnd(27) + "40.00\n" in receipt)
        // A negative total is printed as given, not rejected or clamped.
        assertTrue("TOTAL".padEnd(27) + "-3.07\n" in receipt)
        // Fields that are not passed, and zero amounts, produce no line at all.
        assertFalse("Discount" in receipt || "Date" in receipt || "Payment" in receipt)
        assertTrue(receipt.endsWith("Thank you!\n\u001Bd\u0003\u001DV\u0000"))

        val rupees = EscPosReceiptFormatter(paperWidth = 32).formatReceipt(
            businessName = "Chai Point",
            items = listOf(ReceiptItem("Chai", 1, 20.0, total = 20.0)),
            grandTotal = 20.0,
            currencySymbol = "₹",
        ).decodeToString()
        // The rupee symbol comes out as "Rs.", which widens each amount to 8 characters and
        // shrinks the TOTAL padding to 24.
        assertTrue("\nChai" + "1".padStart(16) + "Rs.20.00".padStart(12) + "\n" in rupees)
        assertTrue("TOTAL".padEnd(24) + "Rs.20.00\n" in rupees)
    }

    @Test
    fun `a line with Indic script or the rupee sign is rasterised, or fails without a font`() {
        val black = 0xFF000000.toInt()
        // This rasterizer returns a fully black 16 by 2 bitmap whatever text it gets, so the
        // expected raster bytes are fixed.
        val rasterizer = object : TextLineRasterizer {
            override fun render(text: String, widthPx: Int, fontSizePx: Int) = bitmapFromArgbPixels(16, 2, IntArray(32) { black })
        }
        fun error(result: Result<ByteArray>) = (result.exceptionOrNull() as PrintErrorException).error

        assertEquals("Chai 20\n", EscPosTextRenderer().encodeLine("Chai 20").getOrThrow().decodeToString())
        assertEquals("Rs.20\n", EscPosTextRenderer().encodeLine("₹20").getOrThrow().decodeToString())
        assertEquals("₹20\n", EscPosTextRenderer(RupeeFallback.PassThrough).encodeLine("₹20").getOrThrow().decodeToString())
        // With RasterGlyph and no rasterizer the rupee line cannot be drawn, and the error names
        // the font as unknown.
        assertEquals(PrintError.Encoding.FontUnavailable("unknown"), error(EscPosTextRenderer(RupeeFallback.RasterGlyph).encodeLine("₹20")))
        // Devanagari text needs rasterising, and without a rasterizer the error names that script.
        assertEquals(PrintError.Encoding.FontUnavailable("devanagari"), error(EscPosTextRenderer().encodeLine("चाय ₹20")))
        // Sixteen pixels make 2 bytes per row, and with 2 rows that gives four fully inked bytes,
        // then a line feed after the image.
        assertContentEquals(
            bytes(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, 255, 255, 255, 255, 0x0A),
            EscPosTextRenderer(rasterizer = rasterizer).encodeLine("चाय").getOrThrow(),
        )
    }

    @Test
    fun `Indic scripts are detected by their first character`() {
        // detectScript reports the script of the first Indic character it finds, so Tamil wins
        // over the Devanagari that follows it.
        assertEquals("tamil", Devanagari.detectScript("Tea தமிழ் नमस्ते"))
        // needsRaster can be true for a character that detectScript names no script for, while the
        // rupee sign alone needs no raster.
        assertTrue(Devanagari.needsRaster("\u0D85"))
        assertNull(Devanagari.detectScript("\u0D85"))
        assertFalse(Devanagari.needsRaster("Chai ₹20"))
        assertTrue(Devanagari.containsRupee("Chai ₹20"))
    }
}
