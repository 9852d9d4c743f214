package com.seldaro.printing.transport

/** Parsed representation of a `webbt://...` URI. */
public data class ParsedWebBtUri(
    val nameOrId: String,
    val serviceUuid: String,
)
