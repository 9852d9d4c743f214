package com.seldaro.printing.api

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError

/**
 * Public coarse state of the library as observed by UI.
 */
public sealed class PrintingState {
    /** No connection activity. */
    public data object Idle : PrintingState()

    /** One or more transports are connected. */
    public data class Connected(val deviceIds: Set<DeviceId>) : PrintingState()

    /** Last operation ended in a terminal [PrintError]. */
    public data class Error(val error: PrintError) : PrintingState()
}
