package com.seldaro.printing.transport

/** Parsed representation of a `webusb://...` URI. */
public data class ParsedWebUsbUri(
    val vendorId: Int,
    val productId: Int,
)
