package com.seldaro.printing.protocol.escpos

import com.seldaro.printing.util.Bitmap

/**
 * A rasterizer that never produces any bitmap. Used as the default
 * rasterizer. A null result makes [EscPosTextRenderer] return
 * [com.seldaro.printing.model.PrintError.Encoding.FontUnavailable]
 * instead of throwing.
 */
public object NoopTextLineRasterizer : TextLineRasterizer {
    /**
     * Always null, so with the default wiring every Indic line, and every ₹ line under
     * RasterGlyph, fails with FontUnavailable.
     */
    override fun render(text: String, widthPx: Int, fontSizePx: Int): Bitmap? = null
}
