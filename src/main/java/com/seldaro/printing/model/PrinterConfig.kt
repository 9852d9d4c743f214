package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/**
 * A business's printer configuration: the printer for each role.
 */
@Serializable
data class PrinterConfig(
    val printers: Map<PrinterRole, PrinterDevice> = emptyMap(),
)
