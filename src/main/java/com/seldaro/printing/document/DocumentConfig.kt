package com.seldaro.printing.document

import com.seldaro.printing.model.PaperSize
import kotlinx.serialization.Serializable

/**
 * Global settings used by the generator.
 */
@Serializable
data class DocumentConfig(
    val currencySymbol: String = "",
    val paperSize: PaperSize = PaperSize.A4,
    val showBarcode: Boolean = false,
    val businessFooterNote: String = ""
)
