package com.seldaro.printing.protocol.escpos

import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.RupeeFallback
import com.seldaro.printing.protocol.escpos.codepage.Devanagari
import com.seldaro.printing.queue.PrintErrorException
import com.seldaro.printing.util.Bitmap
import com.seldaro.printing.util.toEscPosRaster

/**
 * Turns an already-shaped text line into final ESC/POS bytes, handling
 * the Indian-menu special cases:
 *
 *   - ₹ rupee:
 *       RupeeFallback.RsAbbreviation -> substitute "Rs."
 *       RupeeFallback.RasterGlyph    -> render the line as a bitmap so the
 *                                       actual ₹ glyph prints
 *       RupeeFallback.PassThrough    -> emit the text as-is
 *   - Devanagari / other Indic runs -> render the whole line as a 1-bit
 *     bitmap
 *   - everything else -> plain text via [EscPosBuilder].
 *
 * Rasterization itself is delegated to [TextLineRasterizer], which turns
 * text into a [Bitmap]; by default no rasterizer is wired.
 */
public class EscPosTextRenderer(
    private val rupeeFallback: RupeeFallback = RupeeFallback.RsAbbreviation,
    private val rasterizer: TextLineRasterizer = NoopTextLineRasterizer,
    private val rasterWidthPx: Int = 576,
    private val rasterFontSizePx: Int = 28,
) {
    /**
     * Produce the raw ESC/POS byte payload for one line of text, ending in
     * LF. Returns [Result.failure] with [PrintErrorException] wrapping
     * [PrintError.Encoding.FontUnavailable] when a raster fallback was
     * required but the rasterizer returned null.
     */
    public fun encodeLine(text: String): Result<ByteArray> {
        val needsScript = Devanagari.needsRaster(text)
        val hasRupee = Devanagari.containsRupee(text)

        // Fast path for the common case: no Indic characters and no ₹, so plain text bytes are
        // enough.
        if (!needsScript && !hasRupee) {
            return Result.success(plainTextBytes(text))
        }

        if (!needsScript && hasRupee) {
            return when (rupeeFallback) {
                RupeeFallback.RsAbbreviation ->
                    Result.success(plainTextBytes(text.replace("₹", "Rs.")))
                RupeeFallback.PassThrough -> Result.success(plainTextBytes(text))
                RupeeFallback.RasterGlyph -> renderRaster(text)
            }
        }

        // Indic runs force a bitmap for the whole line, even if a ₹ is also present.
        return renderRaster(text)
    }

    private fun plainTextBytes(text: String): ByteArray {
        // The rupee fallback has already been applied by encodeLine, so the builder is told to
        // pass the text through unchanged rather than handle ₹ a second time.
        val builder = EscPosBuilder(RupeeFallback.PassThrough)
            .text(text)
            .newLine()
        return builder.build()
    }

    private fun renderRaster(text: String): Result<ByteArray> {
        // On the RasterGlyph path a line with only ₹ and no Indic characters makes detectScript
        // return null, so the error reports "unknown".
        val bitmap = rasterizer.render(text, rasterWidthPx, rasterFontSizePx)
            ?: return Result.failure(
                PrintErrorException(
                    PrintError.Encoding.FontUnavailable(
                        Devanagari.detectScript(text) ?: "unknown",
                    ),
                ),
            )
        val raster = bitmap.toEscPosRaster()
        val builder = EscPosBuilder()
        builder.rasterImage(raster.widthBytes, raster.heightPx, raster.bytes)
        // A trailing LF keeps raster lines to the same LF-terminated contract as text lines.
        builder.newLine()
        return Result.success(builder.build())
    }
}
