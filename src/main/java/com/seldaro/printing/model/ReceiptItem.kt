package com.seldaro.printing.model

/**
 * One line item of a receipt/invoice.
 */
data class ReceiptItem(
    val name: String,
    val quantity: Int,
    val price: Double,
    val tax: Double = 0.0,
    val total: Double,
)
