package com.seldaro.printing.protocol

import com.seldaro.printing.model.ProtocolType

/**
 * A protocol-aware document that can be encoded to bytes for a printer.
 */
public sealed interface PrintDocument {
    /**
     * Tells callers which protocol the bytes from encode belong to.
     */
    public val protocol: ProtocolType

    /** Encodes this document's payload using [opts]. */
    public fun encode(opts: EncodeOptions): ByteArray
}
