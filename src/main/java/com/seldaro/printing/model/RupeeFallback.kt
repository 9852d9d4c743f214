package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/**
 * Fallback strategy for printing the rupee sign.
 *
 * - [RsAbbreviation] — print the `Rs.` abbreviation instead of the sign.
 * - [RasterGlyph]   — print the sign as a rendered glyph image.
 * - [PassThrough]   — pass the sign through unchanged.
 */
@Serializable
enum class RupeeFallback {
    /**
     * Serialized by name, so reordering is harmless but renaming changes encoded values.
     */
    RsAbbreviation,
    RasterGlyph,
    PassThrough,
}
