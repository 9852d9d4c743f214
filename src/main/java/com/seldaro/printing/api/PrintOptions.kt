package com.seldaro.printing.api

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PaperSize
import com.seldaro.printing.model.PrinterRole

/**
 * Per-job options. [originatorId] and [sequence] are supplied by the caller.
 */
data class PrintOptions(
    val originatorId: String,
    val sequence: Long,
    val copies: Int = 1,
    val deviceId: DeviceId? = null,
    val role: PrinterRole = PrinterRole.Other,
    val paperSize: PaperSize? = null,
    val onProgress: ((Progress) -> Unit)? = null,
)
