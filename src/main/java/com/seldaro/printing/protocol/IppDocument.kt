package com.seldaro.printing.protocol

import com.seldaro.printing.model.ProtocolType

/** A document sent directly to an IPP or CUPS printer, with an explicit MIME type. */
public data class IppDocument(
    val mediaType: String,
    val payload: ByteArray,
    val attributes: Map<String, String> = emptyMap(),
) : PrintDocument {
    override val protocol: ProtocolType = ProtocolType.Ipp

    /**
     * Returns the payload array itself, not a copy; attributes and opts aren't applied.
     */
    override fun encode(opts: EncodeOptions): ByteArray = payload
}
