/*
 * Builds a fixed EscPosDocument once as a top-level value. The page prints titles, styled text
 * samples, two- and three-column rows, a barcode and a QR code, then feeds and cuts.
 */
package com.seldaro.printing.api

import com.seldaro.printing.protocol.EscPosDocument

/** Built-in test page that exercises the common printer capabilities. */
val TestPagePrintDocument: EscPosDocument = EscPosDocument {
    alignCenter()
    doubleHeight(true).bold(true)
    text("Nimbus SDK").newLine()
    // Each style is switched off right after its text so it does not carry into later lines.
    doubleHeight(false).bold(false)
    text("Printer Test Page").newLine()
    alignLeft()
    // Separators and rows all pass the same width of 32 so rules and columns line up.
    separator('=', 32)
    twoColumnRow("Font", "ABCDEFG abcdefg", 32)
    bold(true).twoColumnRow("Bold", "ABCDEFG abcdefg", 32).bold(false)
    underline(true).twoColumnRow("Underline", "ABCDEFG", 32).underline(false)
    doubleWidth(true).text("Wide!").newLine().doubleWidth(false)
    doubleHeight(true).text("Tall!").newLine().doubleHeight(false)
    separator('-', 32)
    threeColumnRow("Item", "Qty", "Amount", 32)
    threeColumnRow("Latte", "2", "8.00", 32)
    threeColumnRow("Croissant", "1", "3.50", 32)
    separator('-', 32)
    bold(true).twoColumnRow("TOTAL", "11.50", 32).bold(false)
    newLine()
    alignCenter()
    text("Barcode (EAN-13)").newLine()
    // Barcode type 2 is EAN-13
    barcode(2, "5901234123457", 80, 2)
    newLine()
    text("QR Code").newLine()
    qrCode("https://printer-sdk.example/printer-test", 49, 6)
    newLine()
    alignCenter()
    text("If this page printed clearly,").newLine()
    text("your printer is configured correctly.").newLine()
    // Feeding and cutting comes last so the whole page is emitted before the cut.
    feedAndCut()
}
