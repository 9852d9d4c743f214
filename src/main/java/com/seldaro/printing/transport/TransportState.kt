/*
 * Lists the connection states a transport reports; only Errored carries data, the PrintError
 * behind the failure.
 */
package com.seldaro.printing.transport

import com.seldaro.printing.model.PrintError

public sealed class TransportState {
    public data object Disconnected : TransportState()
    public data object Connecting : TransportState()
    public data object Connected : TransportState()
    public data class Errored(val error: PrintError) : TransportState()
}
