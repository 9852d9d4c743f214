/*
 * Pairs a device id with a suspend callback, and closing the connection just runs that callback.
 */
package com.seldaro.printing.api

import com.seldaro.printing.model.DeviceId

internal data class SimplePrinterConnection(
    override val deviceId: DeviceId,
    private val onClose: suspend () -> Unit,
) : PrinterConnection {
    override suspend fun close() = onClose()
}
