/*
 * Names the two raster output forms a RasterDocument records as its target.
 */
package com.seldaro.printing.protocol

/**
 * RasterDocument.encode returns its bitmap unchanged for either value.
 */
enum class RasterTarget { EscPosRaster, ZplGraphicField }
