package com.seldaro.printing.transport

/** Parsed representation of a `usb://...` URI. */
public data class ParsedUsbUri(
    val vendorId: Int,
    val productId: Int,
    val serial: String?,
)
