package com.seldaro.printing.protocol.escpos

import com.seldaro.printing.util.Bitmap

/**
 * Abstraction over rasterizing a line of text to a 1-bit [Bitmap], kept
 * separate from [EscPosTextRenderer] so tests can supply a fake.
 */
public interface TextLineRasterizer {
    /**
     * Render [text] onto a bitmap [widthPx] pixels wide. Returns null when
     * no suitable font is available for this script; callers must surface
     * [com.seldaro.printing.model.PrintError.Encoding.FontUnavailable]
     * rather than crash.
     */
    public fun render(text: String, widthPx: Int, fontSizePx: Int = 24): Bitmap?
}
