/*
 * Builds ESC/POS bytes on demand: each encode makes a fresh builder using the options' rupee
 * fallback, initializes it, runs the stored block, then returns the built bytes.
 */
package com.seldaro.printing.protocol

import com.seldaro.printing.model.ProtocolType
import com.seldaro.printing.protocol.escpos.EscPosBuilder

/** An ESC/POS thermal-printer job, built with [EscPosBuilder]. */
public class EscPosDocument(private val builderBlock: EscPosBuilder.() -> Unit) : PrintDocument {
    override val protocol: ProtocolType = ProtocolType.EscPos

    override fun encode(opts: EncodeOptions): ByteArray {
        val builder = EscPosBuilder(opts.rupeeFallback)
        // Runs before the caller's block, so whatever it adds comes ahead of the block's content.
        builder.initialize()
        builder.builderBlock()
        return builder.build()
    }
}
