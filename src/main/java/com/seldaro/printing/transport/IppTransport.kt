package com.seldaro.printing.transport

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError
import com.seldaro.printing.protocol.ipp.IppClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * IPP [PrinterTransport]: wraps [IppClient] for IPP Print-Job
 * and Get-Job-Attributes against a network IPP printer.
 *
 * ### Scope
 * Covers: Get-Printer-Attributes (open handshake), Print-Job (write),
 * and Get-Job-Attributes (read, returns job-state as UTF-8 bytes — best-effort).
 *
 * ### Security
 * - Only `ipps://`, `ipp://` and `ipp-tcp://` DeviceIds are accepted; other IDs throw at construction.
 *
 * ### Concurrency
 * [write] is serialised via a [kotlinx.coroutines.sync.Mutex] so that at most one
 * write-family call is in-flight per instance.
 */
class IppTransport(
    /**
     * IPP-scheme DeviceId.
     * Its scheme must be `ipp`, `ipps` or `ipp-tcp`.
     */
    override val deviceId: DeviceId,
    /**
     * Ktor HttpClient to use for IPP requests.  Defaults to the default engine with a
     * 30-second request timeout and a 5-second connect timeout.  Inject a MockEngine-backed client in tests.
     */
    private val httpClient: HttpClient = defaultClient(),
    /** Document MIME type for Print-Job. Defaults to PDF; callers may override. */
    private val documentFormat: String = "application/pdf",
) : PrinterTransport {

    init {
        // Assert the scheme at construction time — fail fast before any I/O.
        val validSchemes = setOf("ipp", "ipps", "ipp-tcp")
        // require throws IllegalArgumentException, so no instance exists with another scheme.
        require(deviceId.scheme in validSchemes) {
            "IppTransport requires ipp:// or ipps:// or ipp-tcp:// scheme; got $deviceId"
        }
    }

    /**
     * Shares httpClient, so close() also ends this client's ability to send requests.
     */
    private val client = IppClient(httpClient)

    // Serialises write() calls: at most one write-family call in-flight per instance.
    private val writeMutex = Mutex()

    // Last jobId returned by the most recent Print-Job, used for read().
    private var currentJobId: Int? = null

    private val _state = MutableStateFlow<TransportState>(TransportState.Disconnected)
    override val state: StateFlow<TransportState> = _state.asStateFlow()

    override val capabilities: TransportCapabilities = TransportCapabilities(
        true,   // read via Get-Job-Attributes (best-effort)
        true,   // write via Print-Job
        null,
    )

    // ── PrinterTransport ──────────────────────────────────────────────────────

    /**
     * Open the transport by sending a single Get-Printer-Attributes probe.
     *
     * A non-success IPP response transitions state to [TransportState.Errored]
     * and returns a failure.
     */
    override suspend fun open(): Result<Unit> {
        _state.value = TransportState.Connecting
        return try {
            // Each open() sends a fresh probe; state stays Connecting until it returns or throws.
            val response = client.getPrinterAttributes(ippUri())
            if (response.isSuccess) {
                _state.value = TransportState.Connected
                Result.success(Unit)
            } else {
                // Hex without a prefix; status 0x0406 renders as "406".
                val err = PrintError.Transport.IoFailure("IPP status ${response.statusCode.toString(16)}")
                _state.value = TransportState.Errored(err)
                Result.failure(IllegalStateException(err.message))
            }
        } catch (e: CancellationException) {
            // Rethrow to propagate coroutine cancellation to the caller.
            throw e
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception has none; the original exception is
            // returned so the caller keeps its cause.
            val err = PrintError.Transport.IoFailure(e.message ?: "open failed")
            _state.value = TransportState.Errored(err)
            Result.failure(e)
        }
    }

    /**
     * Submit [bytes] as a Print-Job.
     *
     * Mutex-serialised to enforce the single-write-family-in-flight constraint.
     * The returned job-id is stored in [currentJobId] for subsequent [read] calls.
     */
    override suspend fun write(bytes: ByteArray): Result<Unit> = writeMutex.withLock {
        try {
            val response = client.printJob(
                ippUri(),
                bytes,
                documentFormat,
                "Example Print Job",
            )
            if (response.isSuccess) {
                // Extract job-id for potential read() follow-up (best-effort).
                currentJobId = response.attributes["job-id"]?.toIntOrNull()
                Result.success(Unit)
            } else {
                // Status is shown in hex with a 0x prefix; 0x0406 renders as "0x406".
                val err = PrintError.Transport.IoFailure("Print-Job IPP status 0x${response.statusCode.toString(16)}")
                // Any failed write moves state to Errored; a later successful write does not
                // restore Connected.
                _state.value = TransportState.Errored(err)
                Result.failure(IllegalStateException(err.message))
            }
        } catch (e: CancellationException) {
            // Rethrow to propagate coroutine cancellation to the caller.
            throw e
        } catch (e: Exception) {
            val err = PrintError.Transport.IoFailure(e.message ?: "write failed")
            _state.value = TransportState.Errored(err)
            Result.failure(e)
        }
    }

    /**
     * Returns the `job-state` attribute from the last Print-Job as UTF-8 bytes via
     * Get-Job-Attributes. This is a best-effort read: IPP does not
     * have a raw readable stream on the network side; the job status is the closest
     * analogue to a "read" response.
     *
     * Returns success(empty) if no job-id has been recorded yet.
     */
    override suspend fun read(maxBytes: Int, timeoutMs: Long): Result<ByteArray> {
        // With no recorded job-id this is a success with zero bytes, not a failure.
        val jobId = currentJobId ?: return Result.success(ByteArray(0))
        return try {
            val response = client.getJobAttributes(ippUri(), jobId)
            // A response without job-state yields the text "unknown" rather than a failure.
            val state = response.attributes["job-state"] ?: "unknown"
            Result.success(state.encodeToByteArray())
        } catch (e: CancellationException) {
            // Rethrow to propagate coroutine cancellation to the caller.
            throw e
        } catch (e: Exception) {
            // Read failures leave state unchanged, unlike open() and write().
            Result.failure(e)
        }
    }

    override suspend fun close() {
        try {
            httpClient.close()
        } catch (e: CancellationException) {
            // Rethrow to propagate coroutine cancellation to the caller.
            throw e
        } catch (_: Exception) {
            // Best-effort: never surface partial-close as exception.
        }
        // Set after the close attempt, so state ends Disconnected even if closing threw.
        _state.value = TransportState.Disconnected
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Translate the [DeviceId] scheme to a canonical IPP URI the [IppClient] accepts.
     * `ipp-tcp://` maps to `http://` (plain socket, no TLS).
     */
    private fun ippUri(): String {
        val scheme = deviceId.scheme
        // init admits only three schemes, so the else branch is reached only for "ipp".
        return when (scheme) {
            "ipps" -> "ipps://${deviceId.identifier}"
            "ipp-tcp" -> "http://${deviceId.identifier}"
            else -> "ipp://${deviceId.identifier}"   // includes plain "ipp"
        }
    }

    companion object {
        /**
         * Default HttpClient: default engine, 30-second request timeout, 5-second connect timeout.
         * In test code, callers should inject a MockEngine-backed client instead.
         */
        private fun defaultClient(): HttpClient = HttpClient {
            install(HttpTimeout) {
                // Covers the whole exchange, including uploading the document, so large jobs on
                // slow links must finish within 30 s.
                requestTimeoutMillis = 30_000L
                connectTimeoutMillis = 5_000L
            }
        }
    }
}
