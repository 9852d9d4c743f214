/*
 * Lists printer transports; each constant serializes as its lowercase @SerialName string, such as
 * "usb", not its constant name.
 */
package com.seldaro.printing.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Transport used to reach a printer.
 */
@Serializable
enum class PrinterConnectionType {
    @SerialName("bluetooth") BLUETOOTH,
    @SerialName("usb") USB,
    @SerialName("wifi") WIFI,
    @SerialName("network") NETWORK,
}
