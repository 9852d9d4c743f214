/*
 * Rejects Web Bluetooth printing on the JVM. open, write and read each fail with the same
 * UnsupportedOnPlatform error wrapped in an IllegalStateException.
 */
package com.seldaro.printing.transport

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class WebBluetoothTransport internal constructor(
    override val deviceId: DeviceId,
) : PrinterTransport {

    private val _state = MutableStateFlow<TransportState>(TransportState.Disconnected)
    override val state: StateFlow<TransportState> = _state.asStateFlow()
    /**
     * Nothing is supported, so the payload limit is 0 bytes.
     */
    override val capabilities = TransportCapabilities(
        supportsReadback = false,
        supportsStreaming = false,
        maxPayloadBytes = 0,
    )

    /**
     * Built once and shared by all three failing operations.
     */
    private val err = PrintError.Transport.UnsupportedOnPlatform("jvm", "web-bluetooth")

    /**
     * Only open records the error in state, and close does nothing, so state stays Errored after a
     * failed open.
     */
    override suspend fun open(): Result<Unit> {
        _state.value = TransportState.Errored(err)
        return Result.failure(IllegalStateException(err.message))
    }

    override suspend fun write(bytes: ByteArray): Result<Unit> =
        Result.failure(IllegalStateException(err.message))

    override suspend fun read(maxBytes: Int, timeoutMs: Long): Result<ByteArray> =
        Result.failure(IllegalStateException(err.message))

    override suspend fun close() = Unit
}
