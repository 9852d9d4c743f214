package com.seldaro.printing.protocol

import com.seldaro.printing.model.ProtocolType

/**
 * HTML content with a title; encoding yields the HTML as UTF-8 bytes.
 */
public data class HtmlDocument(val html: String, val title: String) : PrintDocument {
    override val protocol: ProtocolType = ProtocolType.Html

    /**
     * Only html is encoded, as UTF-8; title and opts don't affect the bytes.
     */
    override fun encode(opts: EncodeOptions): ByteArray = html.encodeToByteArray()
}
