/*
 * Holds print options in a form that kotlinx.serialization can encode and decode, including the
 * printer role.
 */
package com.seldaro.printing.api

import com.seldaro.printing.model.PrinterRole
import kotlinx.serialization.Serializable

@Serializable
internal data class SerializablePrintOptions(
    val originatorId: String,
    val sequence: Long,
    val copies: Int,
    val role: PrinterRole,
)
