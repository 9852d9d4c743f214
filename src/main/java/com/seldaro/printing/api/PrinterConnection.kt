package com.seldaro.printing.api

import com.seldaro.printing.model.DeviceId

/**
 * A live connection to one printer.
 */
interface PrinterConnection {
    /** Identity of the printer this connection targets. */
    val deviceId: DeviceId

    /** Closes this connection. */
    suspend fun close()
}
