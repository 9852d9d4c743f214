package com.seldaro.printing.transport

import com.seldaro.printing.model.DeviceId
import kotlinx.coroutines.flow.StateFlow

/**
 * Low-level byte-pump transport to a single physical printer.
 */
public interface PrinterTransport {
    public val capabilities: TransportCapabilities
    /**
     * As a `StateFlow`, a new collector gets the current state at once, then each change. Equal
     * consecutive states are not re-emitted.
     */
    public val state: StateFlow<TransportState>

    /**
     * The addressable device path this transport was constructed against. Used for
     * diagnostics (error messages, print logs).
     */
    public val deviceId: DeviceId

    /**
     * Establishes the connection.
     */
    public suspend fun open(): Result<Unit>

    /**
     * Writes [bytes] to the printer.
     */
    public suspend fun write(bytes: ByteArray): Result<Unit>

    /**
     * Reads up to [maxBytes] from the transport's incoming channel within [timeoutMs].
     */
    public suspend fun read(maxBytes: Int = 64, timeoutMs: Long = 500L): Result<ByteArray>

    /**
     * Releases the underlying resource.
     */
    public suspend fun close()
}
