/*
 * Sends print bytes to a USB printer on the JVM through a LibUsbBridge and reports its connection
 * through a StateFlow of TransportState. open parses the device URI, creates the bridge and opens
 * the device. Only after that succeeds is the bridge stored, so write fails with NotConnected
 * until then. Every failure comes back as a Result holding an IllegalStateException with the
 * PrintError message. Failures from open and from a bridge write also move state to Errored. close
 * releases the bridge and returns state to Disconnected.
 */
package com.seldaro.printing.transport

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public class UsbTransport internal constructor(
    override val deviceId: DeviceId,
) : PrinterTransport {

    private val _state = MutableStateFlow<TransportState>(TransportState.Disconnected)
    override val state: StateFlow<TransportState> = _state.asStateFlow()
    /**
     * Readback is off to match read, which always fails; the advertised payload limit is 16 * 1024
     * = 16384 bytes.
     */
    override val capabilities: TransportCapabilities = TransportCapabilities(
        supportsReadback = false,
        supportsStreaming = true,
        maxPayloadBytes = 16 * 1024,
    )

    /**
     * Volatile so that a bridge stored by open or cleared by close is seen by write on another
     * thread.
     */
    @Volatile
    private var bridge: LibUsbBridge? = null

    override suspend fun open(): Result<Unit> {
        val parsed = parseUsbUri(deviceId.uri) ?: return failed(
            PrintError.Transport.UnsupportedOnPlatform(
                "jvm",
                "usb — expected usb://VID:PID[:SERIAL], got ${deviceId.uri}",
            )
        )
        val b = LibUsbBridge.tryCreate()
            ?: return failed(
                PrintError.Transport.UnsupportedOnPlatform(
                    "jvm",
                    "usb (add org.usb4java:usb4java to host classpath)",
                )
            )
        return try {
            b.openDevice(parsed.vendorId, parsed.productId, parsed.serial)
            bridge = b
            _state.value = TransportState.Connected
            Result.success(Unit)
        } catch (e: Exception) {
            // Cancellation is rethrown so it stops the coroutine instead of becoming a failed
            // Result.
            if (e is CancellationException) throw e
            // The bridge was never stored, so it is cleaned up here or not at all.
            b.cleanup()
            val err = PrintError.Transport.IoFailure(e.message ?: "open failed")
            _state.value = TransportState.Errored(err)
            Result.failure(IllegalStateException(err.message))
        }
    }

    override suspend fun write(bytes: ByteArray): Result<Unit> {
        // With no bridge, as before a successful open or after close, state is left unchanged.
        val b = bridge ?: return Result.failure(IllegalStateException(PrintError.Transport.NotConnected.message))
        return try {
            b.bulkWrite(bytes)
            Result.success(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            val err = PrintError.Transport.IoFailure(e.message ?: "write failed")
            // The bridge stays stored after a write failure, so a later write tries it again until
            // close.
            _state.value = TransportState.Errored(err)
            Result.failure(IllegalStateException(err.message))
        }
    }

    override suspend fun read(maxBytes: Int, timeoutMs: Long): Result<ByteArray> =
        Result.failure(IllegalStateException(PrintError.Transport.UnsupportedOnPlatform("jvm", "usb readback").message))

    /**
     * Works whether or not open succeeded, and state ends Disconnected even after an error.
     */
    override suspend fun close() {
        bridge?.cleanup()
        bridge = null
        _state.value = TransportState.Disconnected
    }

    private fun failed(err: PrintError): Result<Unit> {
        _state.value = TransportState.Errored(err)
        return Result.failure(IllegalStateException(err.message))
    }
}
