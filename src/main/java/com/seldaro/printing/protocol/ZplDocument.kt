package com.seldaro.printing.protocol

import com.seldaro.printing.model.ProtocolType
import com.seldaro.printing.protocol.zpl.ZplBuilder

/** ZPL document whose bytes are produced by running [builderBlock] on a fresh [ZplBuilder]. */
class ZplDocument(private val builderBlock: ZplBuilder.() -> Unit) : PrintDocument {
    override val protocol: ProtocolType = ProtocolType.Zpl

    /**
     * Each call builds afresh, so repeated encodes rerun builderBlock; opts is ignored.
     */
    override fun encode(opts: EncodeOptions): ByteArray = ZplBuilder().apply(builderBlock).build()
}
