package com.seldaro.printing.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Paper size for the rendered receipt/label.
 *
 * [cssWidth] is the CSS width of the paper.
 */
@Serializable
sealed class PaperSize(val cssWidth: String) {
    /**
     * SerialName strings are the serialized type tags, so renaming one stops earlier saved values
     * from decoding.
     */
    @Serializable @SerialName("thermal_58") data object Thermal58 : PaperSize("58mm")
    @Serializable @SerialName("thermal_80") data object Thermal80 : PaperSize("80mm")

    /** Roll paper of the given width. */
    @Serializable @SerialName("roll")
    data class Roll(val widthMm: Int) : PaperSize("${widthMm}mm")

    @Serializable @SerialName("a4")      data object A4      : PaperSize("210mm")
    @Serializable @SerialName("a5")      data object A5      : PaperSize("148mm")
    @Serializable @SerialName("letter")  data object Letter  : PaperSize("216mm")

    /**
     * Only widthMm reaches cssWidth; heightMm is carried but never enters the CSS width.
     */
    @Serializable @SerialName("custom")
    data class Custom(val widthMm: Int, val heightMm: Int) : PaperSize("${widthMm}mm")
}
