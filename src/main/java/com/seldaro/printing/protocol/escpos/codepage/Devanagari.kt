package com.seldaro.printing.protocol.escpos.codepage

/**
 * Detection for text the library should rasterize as a bitmap rather than
 * encode as text:
 *  - Devanagari (and its neighbouring Indic scripts) -> full-line bitmap
 *    fallback.
 *  - the U+20B9 rupee sign -> [com.seldaro.printing.model.RupeeFallback]
 *    handling.
 *
 * ASCII/Latin text returns false from both checks.
 */
public object Devanagari {
    private const val RUPEE = '₹' // U+20B9

    /**
     * True when [text] contains any character in U+0900..U+0DFF
     * (Devanagari and the following Indic scripts). Disjoint from
     * [containsRupee] — these ranges never intersect U+20B9.
     */
    public fun needsRaster(text: String): Boolean {
        for (ch in text) {
            val code = ch.code
            // ch.code is a UTF-16 unit, and every code point in this range is a single unit, so
            // surrogate pairs cannot match.
            if (code in 0x0900..0x0DFF) return true
        }
        return false
    }

    /** True when [text] contains the Indian rupee sign U+20B9. */
    public fun containsRupee(text: String): Boolean = text.indexOf(RUPEE) >= 0

    /**
     * Detects the first Indic script present in [text], for use in
     * [com.seldaro.printing.model.PrintError.Encoding.FontUnavailable].
     * Returns null when no such script character is found.
     */
    public fun detectScript(text: String): String? {
        for (ch in text) {
            val code = ch.code
            // The first Indic character wins, so "தமிழ் नमस्ते" reports "tamil". U+0D80..U+0DFF
            // passes needsRaster but is not listed here, so such text returns null.
            when (code) {
                in 0x0900..0x097F -> return "devanagari"
                in 0x0980..0x09FF -> return "bengali"
                in 0x0A00..0x0A7F -> return "gurmukhi"
                in 0x0A80..0x0AFF -> return "gujarati"
                in 0x0B00..0x0B7F -> return "oriya"
                in 0x0B80..0x0BFF -> return "tamil"
                in 0x0C00..0x0C7F -> return "telugu"
                in 0x0C80..0x0CFF -> return "kannada"
                in 0x0D00..0x0D7F -> return "malayalam"
            }
        }
        return null
    }
}
