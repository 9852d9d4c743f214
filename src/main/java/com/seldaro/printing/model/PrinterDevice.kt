package com.seldaro.printing.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A printer reachable on a particular transport.
 */
@Serializable
data class PrinterDevice(
    @SerialName("name")
    val name: String = "",
    @SerialName("address")
    val address: String = "",
    @SerialName("type")
    val type: PrinterConnectionType = PrinterConnectionType.BLUETOOTH,
)
