package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/**
 * Kind of print job a printer is meant for.
 */
@Serializable
enum class PrinterRole {
    /**
     * No SerialName here: constant names are the serialized values, so renaming changes them.
     */
    Receipt,
    Invoice,
    Label,
    Ticket,
    Certificate,
    Other,
}
