package com.seldaro.printing.protocol

import com.seldaro.printing.model.ProtocolType

/**
 * Raster payload ([bitmap] holds the already-encoded byte stream) — [PrintDocument.encode] returns it as-is.
 */
data class RasterDocument(
    val widthPx: Int,
    val heightPx: Int,
    val bitmap: ByteArray,
    val target: RasterTarget,
) : PrintDocument {
    override val protocol: ProtocolType = ProtocolType.Raster

    /**
     * opts is ignored, and widthPx, heightPx and target are never checked against bitmap.
     */
    override fun encode(opts: EncodeOptions): ByteArray = bitmap
}
