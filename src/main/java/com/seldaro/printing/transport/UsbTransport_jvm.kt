package com.seldaro.printing.transport

internal fun parseUsbUri(uri: String): ParsedUsbUri? {
    // null when the "usb://" scheme is missing
    val tail = uri.removePrefix("usb://").let { if (it == uri) null else it } ?: return null
    val parts = tail.split(":")
    if (parts.size < 2) return null
    val vid = parts[0].toIntOrNull(16) ?: return null
    val pid = parts[1].toIntOrNull(16) ?: return null
    val serial = parts.getOrNull(2)
    return ParsedUsbUri(vid, pid, serial)
}
