package com.seldaro.printing.util

/** Convenience: dither to ESC/POS raster. */
fun Bitmap.toEscPosRaster(): DitherOutput = Dither.floydSteinberg(this)

/** Convenience: dither to ZPL `^GFA` field. */
fun Bitmap.toZplGraphicField(): DitherOutput = Dither.floydSteinberg(this)
