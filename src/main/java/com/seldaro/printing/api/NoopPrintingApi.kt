/*
 * Stands in for a real PrintingApi: the private mutable flows are never written here, so state
 * stays Idle and both job lists stay empty. Collectors get that single value and no updates, while
 * discover completes at once without emitting. Configuration calls are discarded, so defaultFor
 * returns null even after configureDefault.
 */
package com.seldaro.printing.api

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrinterRole
import com.seldaro.printing.model.RupeeFallback
import com.seldaro.printing.protocol.PrintDocument
import com.seldaro.printing.queue.PrintErrorException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Shipped no-op [PrintingApi]: exposes idle/empty state, discovers nothing, and fails
 * [connect] and [submit] with self-explanatory errors (`PrintError.Queue.StorageFailure`,
 * "not been wired") so a missing wiring is visible instead of silent.
 */
public object NoopPrintingApi : PrintingApi {
    /**
     * Public read-only views over private MutableStateFlows, so outside code cannot push values
     * into this shared object.
     */
    private val _state = MutableStateFlow<PrintingState>(PrintingState.Idle)
    override val state: StateFlow<PrintingState> = _state.asStateFlow()

    private val _jobs = MutableStateFlow<List<PrintJob>>(emptyList())
    override val jobs: StateFlow<List<PrintJob>> = _jobs.asStateFlow()

    private val _pendingConfirmation = MutableStateFlow<List<PrintJob>>(emptyList())
    override val pendingConfirmation: StateFlow<List<PrintJob>> = _pendingConfirmation.asStateFlow()

    override fun discover(filter: DiscoveryFilter): Flow<DiscoveredPrinter> = emptyFlow()
    /**
     * The error carries the device's scheme, so logs show which transport was requested; no
     * connection is ever opened.
     */
    override suspend fun connect(deviceId: DeviceId) = Result.failure<PrinterConnection>(
        PrintErrorException(PrintError.Transport.UnsupportedOnPlatform("noop", deviceId.scheme)),
    )

    override suspend fun disconnect(deviceId: DeviceId) {}
    /**
     * Returns a failed Result instead of throwing, so callers only notice the missing setup by
     * checking the Result.
     */
    override suspend fun submit(doc: PrintDocument, opts: PrintOptions) = Result.failure<PrintJobHandle>(
        PrintErrorException(
            PrintError.Queue.StorageFailure(
                "PrintingApi.shared has not been wired. Load `printingModule` in your Koin startup.",
            ),
        ),
    )

    /**
     * Ignores any job id, known or unknown, because no job ever exists here.
     */
    override suspend fun cancel(jobId: String) {}
    override suspend fun retry(jobId: String) {}
    override suspend fun confirmPrinted(jobId: String) {}
    override suspend fun reportNotPrinted(jobId: String) {}
    override fun configureDefault(role: PrinterRole, deviceId: DeviceId) {}
    override fun defaultFor(role: PrinterRole): DeviceId? = null
    override fun configureFallback(behavior: RupeeFallback) {}

    /**
     * Completes immediately, so collectors never receive telemetry events.
     */
    @ExperimentalPrintingApi
    override val telemetry: Flow<PrintingTelemetry> = emptyFlow()
}
