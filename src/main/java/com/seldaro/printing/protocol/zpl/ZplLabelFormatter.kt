package com.seldaro.printing.protocol.zpl

/**
 * Shipping label generator for Zebra printers.
 *
 * Produces a 4x6 inch label (812×1218 dots at 203 DPI).
 */
class ZplLabelFormatter {

    /**
     * Generate a Zebra ZPL II shipping label.
     *
     * @param awb Tracking barcode (Code 128)
     * @param courierName Courier name
     * @param senderName Sender name
     * @param senderAddress Sender address line 1
     * @param senderCityState Sender city, state PIN
     * @param recipientName Recipient name
     * @param recipientAddress Recipient address line 1
     * @param recipientCityState Recipient city, state PIN
     * @param recipientPhone Recipient phone
     * @param orderRef Order reference
     * @param weight Weight info
     * @param date Date
     * @return ZPL byte array
     */
    fun formatShippingLabel(
        awb: String,
        courierName: String,
        senderName: String,
        senderAddress: String,
        senderCityState: String,
        recipientName: String,
        recipientAddress: String,
        recipientCityState: String,
        recipientPhone: String,
        orderRef: String,
        weight: String = "",
        date: String = ""
    ): ByteArray {
        // At 203 dpi, 4 in gives 812 dots and 6 in gives 1218 dots. All coordinates below are in
        // dots.
        val b = ZplBuilder()

        // 4x6 inches @ 203 dpi
        b.start()
            .printWidth(812)
            .labelLength(1218)
            .labelHome(0, 0)

        // y is a running vertical cursor. Each section resets it to a fixed value just below its
        // divider.
        var y = 20

        // ---- Header: Courier Name ----
        b.fieldOrigin(20, y).font(40).fieldData(courierName.uppercase())
        // The 40-dot header plus a gap puts the barcode at y=80. Its 80-dot bars and
        // interpretation line end above the divider at 220.
        y += 60

        // ---- Tracking Barcode (Code 128) ----
        b.fieldOrigin(20, y).barcodeCode128(awb, height = 80, interpretLine = true)

        // ---- Border Box ----
        b.fieldOrigin(10, 10).graphicBox(792, 1198, thickness = 4)

        // ---- Divider ----
        b.fieldOrigin(20, 220).graphicBox(772, 4)
        // This starts 16 dots below the 4-dot divider drawn at 220.
        y = 240

        // ---- FROM ----
        b.fieldOrigin(20, y).font(28).fieldData("FROM:")
        // The FROM lines land at 285, 330 and 365, all above the divider at 430.
        y += 45
        b.fieldOrigin(20, y).font(32).fieldData(senderName)
        y += 45
        b.fieldOrigin(20, y).font(24).fieldData(senderAddress)
        y += 35
        b.fieldOrigin(20, y).font(24).fieldData(senderCityState)

        // ---- Divider ----
        b.fieldOrigin(20, 430).graphicBox(772, 4)
        y = 450

        // ---- TO ----
        b.fieldOrigin(20, y).font(28).fieldData("TO:")
        // The TO lines land at 500, 560, 605 and 650, all above the divider at 750.
        y += 50
        b.fieldOrigin(20, y).font(44).fieldData(recipientName)
        y += 60
        b.fieldOrigin(20, y).font(32).fieldData(recipientAddress)
        y += 45
        b.fieldOrigin(20, y).font(32).fieldData(recipientCityState)
        y += 45
        b.fieldOrigin(20, y).font(28).fieldData("Phone: $recipientPhone")

        // ---- Divider ----
        b.fieldOrigin(20, 750).graphicBox(772, 4)
        y = 800

        // ---- Order Ref ----
        b.fieldOrigin(580, y).qrCode(orderRef, magnification = 8, errorCorrection = 'M')
        // The QR code sits at x=580, so the text column at x=20 must stay narrow enough not to
        // overlap it.
        b.fieldOrigin(20, y).font(24).fieldData("Order Ref:")
        b.fieldOrigin(20, y + 40).font(28).fieldData(orderRef)

        // ---- Weight & Date (fixed positions) ----
        y = 900
        // An empty value skips its field, but positions stay fixed, so the date is always at
        // y=940.
        if (weight.isNotEmpty()) { b.fieldOrigin(20, y).font(24).fieldData("Weight: $weight") }
        if (date.isNotEmpty()) { b.fieldOrigin(20, y + 40).font(24).fieldData("Date: $date") }

        // ^PQ1 prints one copy, and ^XZ must come last to close the format.
        b.printQuantity(1).end()
        return b.build()
    }
}
