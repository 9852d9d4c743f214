/*
 * Builds a complete receipt as ESC/POS bytes in one pass, in this order: a centered business
 * header, optional receipt and customer rows, an item table, the totals, the payment mode and an
 * optional footer, then a feed and cut. Every row is laid out at paperWidth characters. Blank text
 * fields are left out, as are subtotal, discount and tax when they are not above zero. Money
 * values go through formatAmount and get currencySymbol in front. The builder uses its default
 * rupee fallback, so a "₹" symbol is printed as "Rs.".
 */
package com.seldaro.printing.protocol.escpos

import com.seldaro.printing.model.ReceiptItem
import kotlin.math.round

class EscPosReceiptFormatter(private val paperWidth: Int = 32) {


    fun formatReceipt(
        businessName: String,
        businessAddress: String = "",
        businessPhone: String = "",
        businessGstin: String = "",
        receiptNumber: String = "",
        receiptDate: String = "",
        customerName: String = "",
        customerMobile: String = "",
        items: List<ReceiptItem>,
        subtotal: Double = 0.0,
        discount: Double = 0.0,
        taxTotal: Double = 0.0,
        grandTotal: Double = 0.0,
        paymentMode: String = "",
        currencySymbol: String = "",
        footerNote: String = "",
    ): ByteArray {
        val builder = EscPosBuilder()

        builder.initialize()

        builder.alignCenter()
        // ESC ! rewrites the whole print mode, emphasis included, so bold goes on after it.
        builder.doubleHeight(true).bold(true)
        builder.text(businessName).newLine()
        // Turning double height off sends ESC ! 0, which also clears emphasis, so the following
        // bold(false) only restates that.
        builder.doubleHeight(false).bold(false)
        if (businessAddress.isNotEmpty()) builder.text(businessAddress).newLine()
        if (businessPhone.isNotEmpty()) builder.text("Ph: $businessPhone").newLine()
        if (businessGstin.isNotEmpty()) builder.text("GSTIN: $businessGstin").newLine()
        builder.alignLeft()

        builder.separator('=', paperWidth)

        if (receiptNumber.isNotEmpty()) {
            builder.twoColumnRow("Receipt #", receiptNumber, paperWidth)
        }
        if (receiptDate.isNotEmpty()) {
            builder.twoColumnRow("Date", receiptDate, paperWidth)
        }
        if (customerName.isNotEmpty()) {
            builder.twoColumnRow("Customer", customerName, paperWidth)
        }
        if (customerMobile.isNotEmpty()) {
            builder.twoColumnRow("Mobile", customerMobile, paperWidth)
        }

        builder.separator('-', paperWidth)

        builder.bold(true)
        builder.threeColumnRow("Item", "Qty", "Amount", paperWidth)
        builder.bold(false)
        builder.separator('-', paperWidth)

        // At the default width, each item name is cut to 16 characters, the quantity is
        // right-aligned in 4 and the amount in 12.
        items.forEach { item ->
            builder.threeColumnRow(
                item.name,
                item.quantity.toString(),
                "$currencySymbol${formatAmount(item.total)}",
                paperWidth,
            )
        }

        builder.separator('-', paperWidth)

        if (subtotal > 0.0) {
            builder.twoColumnRow("Subtotal", "$currencySymbol${formatAmount(subtotal)}", paperWidth)
        }
        if (discount > 0.0) {
            // The minus goes before the symbol; for example, discount 5.0 with symbol "₹" prints
            // "-Rs.5.00".
            builder.twoColumnRow("Discount", "-$currencySymbol${formatAmount(discount)}", paperWidth)
        }
        if (taxTotal > 0.0) {
            builder.twoColumnRow("Tax", "$currencySymbol${formatAmount(taxTotal)}", paperWidth)
        }

        builder.separator('=', paperWidth)
        builder.doubleHeight(true).bold(true)
        // Double height with normal width keeps the TOTAL row within paperWidth characters. The
        // row is printed even when grandTotal is zero.
        builder.twoColumnRow("TOTAL", "$currencySymbol${formatAmount(grandTotal)}", paperWidth)
        builder.doubleHeight(false).bold(false)
        builder.separator('=', paperWidth)

        if (paymentMode.isNotEmpty()) {
            builder.twoColumnRow("Payment", paymentMode, paperWidth)
        }

        if (footerNote.isNotEmpty()) {
            // The footer leaves center alignment on, so the closing line is centered as well.
            builder.newLine().alignCenter().text(footerNote).newLine()
        }

        builder.newLine().alignCenter()
        builder.text("Thank you!").newLine()

        builder.feedAndCut()

        return builder.build()
    }

    /**
     * Rounds to whole hundredths before splitting, which avoids printing floating-point noise. For
     * example, 12.5 becomes 1250 and prints "12.50", and -3.07 becomes -307 and prints "-3.07";
     * the sign is taken off first so that the cents are never negative.
     */
    private fun formatAmount(amount: Double): String {
        val minor = round(amount * 100).toLong()
        val abs = if (minor < 0) -minor else minor
        return "${if (minor < 0) "-" else ""}${abs / 100}.${(abs % 100).toString().padStart(2, '0')}"
    }
}
