/*
 * Connects to a printer over a raw TCP socket and exposes open, write, read and close as suspend
 * calls that return Result. open parses host and port from the device identifier, connects within
 * a timeout, and stores the selector, socket and both channels in mutable fields. write, read and
 * close use those fields, so write and read fail with NotConnected until open has succeeded.
 * Connection progress and errors are published through the state flow. CancellationException is
 * rethrown everywhere so that coroutine cancellation is never turned into a failed Result.
 */
package com.seldaro.printing.transport

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class TcpTransport(
    override val deviceId: DeviceId,
    private val connectTimeoutMs: Long = 5_000,
) : PrinterTransport {

    private val _state = MutableStateFlow<TransportState>(TransportState.Disconnected)
    override val state: StateFlow<TransportState> = _state.asStateFlow()

    override val capabilities: TransportCapabilities = TransportCapabilities(
        supportsReadback = true,
        supportsStreaming = true,
        null,
    )

    private var selector: SelectorManager? = null
    private var socket: Socket? = null
    private var readChannel: ByteReadChannel? = null
    private var writeChannel: ByteWriteChannel? = null
    private val writeMutex = Mutex()

    init {
        // Any DeviceId whose scheme is not "tcp" makes the constructor throw
        // IllegalArgumentException.
        require(deviceId.scheme == "tcp") { "TcpTransport requires tcp:// scheme; got $deviceId" }
    }

    override suspend fun open(): Result<Unit> {
        _state.value = TransportState.Connecting
        val parts = deviceId.identifier.split(":")
        if (parts.size != 2) {
            val err = PrintError.Transport.IoFailure("Invalid tcp DeviceId: $deviceId")
            _state.value = TransportState.Errored(err)
            return Result.failure(IllegalArgumentException(err.message))
        }
        val host = parts[0]
        // A non-numeric port such as "host:abc" falls back to 9100.
        val port = parts[1].toIntOrNull() ?: 9100
        return try {
            // The timeout covers both creating the selector and connecting. If it expires the
            // block yields null, and the elvis branch reports Timeout.
            withTimeoutOrNull(connectTimeoutMs) {
                val sel = SelectorManager(Dispatchers.IO)
                selector = sel
                val s = aSocket(sel).tcp().connect(host, port)
                socket = s
                readChannel = s.openReadChannel()
                // Auto-flush is off, so write must flush explicitly after each payload.
                writeChannel = s.openWriteChannel(autoFlush = false)
                _state.value = TransportState.Connected
                Result.success(Unit)
            } ?: run {
                val err = PrintError.Transport.Timeout
                _state.value = TransportState.Errored(err)
                Result.failure(IllegalStateException(err.message))
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            val message = e.message ?: "unknown"
            val err = PrintError.Transport.IoFailure(message)
            _state.value = TransportState.Errored(err)
            Result.failure(e)
        }
    }

    override suspend fun write(bytes: ByteArray): Result<Unit> {
        val w = writeChannel
            ?: return Result.failure(IllegalStateException(PrintError.Transport.NotConnected.message))
        // The mutex serializes concurrent writes so that one caller's bytes are never interleaved
        // with another's.
        return writeMutex.withLock {
            runCatching {
                w.writeFully(bytes, 0, bytes.size)
                w.flush()
            }.fold(
                onSuccess = { Result.success(Unit) },
                onFailure = {
                    if (it is CancellationException) throw it
                    val message = it.message ?: "write failed"
                    val err = PrintError.Transport.IoFailure(message)
                    _state.value = TransportState.Errored(err)
                    Result.failure(it)
                },
            )
        }
    }

    override suspend fun read(maxBytes: Int, timeoutMs: Long): Result<ByteArray> {
        val r = readChannel
            ?: return Result.failure(IllegalStateException(PrintError.Transport.NotConnected.message))
        return runCatching {
            val buf = ByteArray(maxBytes)
            // readAvailable returns what has arrived, up to maxBytes; a timeout maps to -1. For
            // example, with maxBytes 64 and 10 bytes arrived, a 10-byte copy is returned. A
            // timeout, end of stream and zero bytes all return an empty array. Unlike write, a
            // read failure leaves state unchanged.
            val n = withTimeoutOrNull(timeoutMs) { r.readAvailable(buf, 0, maxBytes) } ?: -1
            if (n <= 0) ByteArray(0) else buf.copyOf(n)
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = {
                if (it is CancellationException) throw it
                Result.failure(it)
            },
        )
    }

    override suspend fun close() {
        try {
            // Flushing first sends any buffered bytes before the socket closes. Errors here are
            // ignored so that close always completes.
            writeChannel?.flush()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
        }
        try {
            socket?.close()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
        }
        selector?.close()
        // Clearing the fields makes later write and read calls return NotConnected until open is
        // called again.
        socket = null
        readChannel = null
        writeChannel = null
        selector = null
        _state.value = TransportState.Disconnected
    }
}
