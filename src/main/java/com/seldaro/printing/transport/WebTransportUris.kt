package com.seldaro.printing.transport

internal fun parseWebBtUri(uri: String): ParsedWebBtUri? {
    // null when the "web-bt://" scheme is missing
    val tail = uri.removePrefix("web-bt://").let { if (it == uri) null else it } ?: return null
    val parts = tail.split(":", limit = 2)
    if (parts.size < 2) return null
    return ParsedWebBtUri(parts[0], parts[1])
}

internal fun parseWebUsbUri(uri: String): ParsedWebUsbUri? {
    // null when the "web-usb://" scheme is missing
    val tail = uri.removePrefix("web-usb://").let { if (it == uri) null else it } ?: return null
    val parts = tail.split(":")
    if (parts.size < 2) return null
    val vid = parts[0].toIntOrNull(16) ?: return null
    val pid = parts[1].toIntOrNull(16) ?: return null
    return ParsedWebUsbUri(vid, pid)
}
