/*
 * Checks the document encoders that turn content into printer bytes: the ZPL builder and
 * shipping-label formatter, the ticket and certificate HTML generators, Floyd–Steinberg dithering
 * into 1-bit rows, barcode bitmaps, and the raster and IPP wrappers that pass their payloads
 * through. The shared ARGB constants and the row helper let bitmap results be compared as short
 * strings.
 */
package com.seldaro.printing.protocol

import com.seldaro.printing.bytes
import com.seldaro.printing.document.DocumentConfig
import com.seldaro.printing.document.html.CertificateDocumentData
import com.seldaro.printing.document.html.CertificateHtmlGenerator
import com.seldaro.printing.document.html.TicketDocumentData
import com.seldaro.printing.document.html.TicketHtmlGenerator
import com.seldaro.printing.model.PaperSize
import com.seldaro.printing.model.ProtocolType
import com.seldaro.printing.protocol.barcode.BarcodeBitmap
import com.seldaro.printing.protocol.zpl.ZplBuilder
import com.seldaro.printing.protocol.zpl.ZplLabelFormatter
import com.seldaro.printing.util.Bitmap
import com.seldaro.printing.util.Dither
import com.seldaro.printing.util.DitherOutput
import com.seldaro.printing.util.bitmapFromArgbPixels
import com.seldaro.printing.util.toEscPosRaster
import com.seldaro.printing.util.toZplGraphicField
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class DocumentTest {
    private val black = 0xFF000000.toInt()
    private val white = 0xFFFFFFFF.toInt()
    private val options = EncodeOptions(PaperSize.A4)

    /**
     * Renders one bitmap row as text, with '#' for a pixel exactly equal to opaque black and '.'
     * for any other value.
     */
    private fun Bitmap.row(y: Int) = (0 until width).joinToString("") { if (getPixel(it, y) == black) "#" else "." }

    @Test
    fun `ZPL fields escape command characters, and graphic fields are hex`() {
        // fieldData wraps text in ^FH, so ^, ~ and _ go out as _5E, _7E and _5F. graphicField
        // writes its two bytes as the hex 0AFF, and every count in ^GFA,2,2,2 is 2, for two bytes
        // on one row.
        val zpl = ZplDocument { start().fieldOrigin(10, 20).font(30).fieldData("A^B~C_D").graphicField(2, 1, bytes(0x0A, 0xFF)).end() }

        assertEquals(ProtocolType.Zpl, zpl.protocol)
        assertEquals("^XA^FO10,20^A0N,30,0^FH^FDA_5EB_7EC_5FD^FS^GFA,2,2,2,0AFF^FS^XZ", zpl.encode(options).decodeToString())
        // The QR field defaults to error correction M, and passing 'H' changes both the ^BQ
        // parameter and the prefix of the field data.
        assertEquals("^BQN,2,5,M,7^FH^FDMA,x^FS", ZplBuilder().qrCode("x").buildString())
        assertEquals("^BQN,2,5,H,7^FH^FDHA,x^FS", ZplBuilder().qrCode("x", errorCorrection = 'H').buildString())
    }

    @Test
    fun `the shipping label is a 4x6 inch ZPL format`() {
        // The label is set to 812 by 1218 dots, which is 4 by 6 inches at 203 dots per inch.
        val label = ZplLabelFormatter().formatShippingLabel(
            awb = "AWB123", courierName = "BlueDart", senderName = "Chai Point", senderAddress = "1 MG Road",
            senderCityState = "Bengaluru KA 560001", recipientName = "Asha", recipientAddress = "2 Park St",
            recipientCityState = "Kolkata WB 700016", recipientPhone = "98300", orderRef = "ORD-9", date = "17-12-2026",
        ).decodeToString()

        // The courier name is printed upper-cased, and the awb value is encoded as a Code 128
        // barcode just below it.
        assertTrue(label.startsWith("^XA^PW812^LL1218^LH0,0^FO20,20^A0N,40,0^FH^FDBLUEDART^FS^FO20,80^BCN,80,Y,N,N^FH^FDAWB123^FS"))
        assertTrue(label.endsWith("^FO20,940^A0N,24,0^FH^FDDate: 17-12-2026^FS^PQ1^XZ"))
        // The order reference becomes a QR code at magnification 8. No weight was passed, so no
        // weight line appears.
        assertTrue("^FO580,800^BQN,2,8,M,7^FH^FDMA,ORD-9^FS" in label)
        assertFalse("Weight" in label)
    }

    @Test
    fun `HTML documents escape their fields and leave out empty blocks`() {
        // Each text field must be HTML-escaped, and an empty or absent field must drop its whole
        // block, as the empty eventDate does here.
        val ticket = TicketHtmlGenerator().generateHtml(
            TicketDocumentData(eventName = "Jazz & Chai", eventDate = "", attendeeName = "<Asha>", ticketRef = "T-1"),
            DocumentConfig(paperSize = PaperSize.Thermal80, businessFooterNote = "Chai & Co, MG Road"),
        )
        assertTrue("<h1>Jazz &amp; Chai</h1>" in ticket && "<p class=\"name\">&lt;Asha&gt;</p>" in ticket)
        assertTrue("<div class=\"footer\">Chai &amp; Co, MG Road</div></div></body>" in ticket)
        // Thermal80 paper caps the ticket's width at 80 mm.
        assertTrue(".ticket { max-width: 80mm;" in ticket)
        assertFalse("class=\"date\"" in ticket || "Seat:" in ticket || "<img" in ticket || "class=\"note\"" in ticket)

        // The certificate has no organisation, so the org block is left out. The double quotes in
        // the recipient name must come out as &quot;.
        val certificate = CertificateHtmlGenerator().generateHtml(
            CertificateDocumentData("Barista", "Ravi \"R\"", "For latte art", "Meera", issuedDate = "17 Dec 2026", referenceNumber = "C-9"),
            DocumentConfig(),
        )
        assertTrue("<p class=\"recipient\">Ravi &quot;R&quot;</p>" in certificate && "Ref: C-9" in certificate)
        assertTrue("<p>Meera</p></div>" in certificate)
        assertFalse("class=\"org\"" in certificate)

        val html = HtmlDocument(ticket, "Ticket")
        assertEquals(ProtocolType.Html, html.protocol)
        // HtmlDocument encodes the markup as its UTF-8 bytes, with nothing added.
        assertContentEquals(ticket.encodeToByteArray(), html.encode(options))
    }

    @Test
    fun `dithering packs inked pixels MSB first and diffuses the error`() {
        // Black pixels sit at (0,0) and (9,0). Ten columns need two bytes per row, so x=0 sets the
        // top bit of byte one (0x80), x=9 sets the second bit of byte two (0x40), and the
        // all-white second row is zero.
        val bitmap = bitmapFromArgbPixels(10, 2, IntArray(20) { if (it == 0 || it == 9) black else white })
        val expected = DitherOutput(widthBytes = 2, heightPx = 2, bytes = bytes(0x80, 0x40, 0, 0))
        assertEquals(expected, Dither.floydSteinberg(bitmap))
        // The ESC/POS and ZPL conversions must give exactly the same output as the dither itself.
        assertEquals(expected, bitmap.toEscPosRaster())
        assertEquals(expected, bitmap.toZplGraphicField())

        val grey = bitmapFromArgbPixels(2, 1, IntArray(2) { 0xFF808080.toInt() })
        // A mid-grey pair shows the error diffusion: the first pixel stays uninked, and the error
        // carried right tips the second pixel into ink, giving 0x40.
        assertContentEquals(bytes(0x40), Dither.floydSteinberg(grey).bytes)
        // Five pixels cannot fill a 3 by 2 bitmap, so construction is rejected.
        assertFailsWith<IllegalArgumentException> { bitmapFromArgbPixels(3, 2, IntArray(5)) }
    }

    @Test
    fun `barcodes render as bars, and raster and IPP documents pass their bytes through`() {
        // Code 128 widths alternate between bar and space, so 2, 1, 3 at one pixel per module
        // gives two dark pixels, one light and three dark.
        assertEquals("##.###", BarcodeBitmap.fromCode128(intArrayOf(2, 1, 3), moduleWidthPx = 1, heightPx = 2).row(1))
        // EAN-13 modules are bits, with 1 for a bar, and each one is widened to moduleWidthPx
        // pixels.
        assertEquals("##..##", BarcodeBitmap.fromEan13(intArrayOf(1, 0, 1), moduleWidthPx = 2, heightPx = 1).row(0))
        // With no modules the bitmap is still one blank pixel wide, at the requested height.
        assertEquals(".", BarcodeBitmap.fromEan13(intArrayOf(), heightPx = 3).row(2))

        val payload = bytes(1, 2, 3)
        val raster = RasterDocument(8, 3, payload, RasterTarget.EscPosRaster)
        val ipp = IppDocument("application/pdf", payload)
        assertEquals(ProtocolType.Raster to ProtocolType.Ipp, raster.protocol to ipp.protocol)
        // Both wrappers return the very same array they were given, so a payload changed after
        // being handed over changes the encoded output.
        assertSame(payload, raster.encode(options))
        assertSame(payload, ipp.encode(options))
    }
}
