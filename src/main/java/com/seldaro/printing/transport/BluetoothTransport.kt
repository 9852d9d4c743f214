package com.seldaro.printing.transport

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bluetooth placeholder for the JVM target, where Bluetooth is unsupported.
 * open, write and read fail with an IllegalStateException carrying the
 * [PrintError.Transport.UnsupportedOnPlatform] message; open also moves the
 * state to Errored. close does nothing.
 */
internal class BluetoothTransport(
    override val deviceId: DeviceId,
) : PrinterTransport {

    private val _state = MutableStateFlow<TransportState>(TransportState.Disconnected)
    override val state: StateFlow<TransportState> = _state.asStateFlow()
    override val capabilities = TransportCapabilities(false, false, 0)

    /**
     * One error instance is shared by every failing call.
     */
    private val err = PrintError.Transport.UnsupportedOnPlatform("jvm", "bluetooth")

    /**
     * Only open moves the state to Errored. write and read fail without touching state.
     */
    override suspend fun open(): Result<Unit> { _state.value = TransportState.Errored(err); return Result.failure(IllegalStateException(err.message)) }
    override suspend fun write(bytes: ByteArray): Result<Unit> = Result.failure(IllegalStateException(err.message))
    override suspend fun read(maxBytes: Int, timeoutMs: Long): Result<ByteArray> = Result.failure(IllegalStateException(err.message))
    /**
     * Leaves the state as it is, so after a failed open it stays Errored.
     */
    override suspend fun close() {}
}
