package com.seldaro.printing.api

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrinterRole
import com.seldaro.printing.model.RupeeFallback
import com.seldaro.printing.protocol.PrintDocument
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The single entry point of the printing library.
 *
 * Typical lifecycle:
 * ```
 * configureDefault(role, deviceId) -> submit(doc, opts) -> (printer prints a label)
 *   -> confirmPrinted(jobId) or reportNotPrinted(jobId)
 * ```
 */
public interface PrintingApi {
    /** Coarse lifecycle state. */
    public val state: StateFlow<PrintingState>

    /** Live and recent jobs. */
    public val jobs: StateFlow<List<PrintJob>>

    /** Jobs awaiting [confirmPrinted]/[reportNotPrinted]. */
    public val pendingConfirmation: StateFlow<List<PrintJob>>

    /** Discover printers over every installed transport. */
    public fun discover(filter: DiscoveryFilter = DiscoveryFilter.all): Flow<DiscoveredPrinter>

    /** Connect to a specific printer by [deviceId]. Returns a handle to send jobs through. */
    public suspend fun connect(deviceId: DeviceId): Result<PrinterConnection>

    /** Disconnect and release transport resources for [deviceId]. */
    public suspend fun disconnect(deviceId: DeviceId)

    /** Print a [PrintDocument] with the given [opts]. */
    public suspend fun submit(doc: PrintDocument, opts: PrintOptions): Result<PrintJobHandle>

    /** Cancel the job [jobId]. */
    public suspend fun cancel(jobId: String)

    /** Retry the job [jobId]. */
    public suspend fun retry(jobId: String)

    /** Confirm that the primary printer actually printed [jobId]. */
    public suspend fun confirmPrinted(jobId: String)

    /** Report that the primary printer did NOT print [jobId]. */
    public suspend fun reportNotPrinted(jobId: String)

    /** Designate the device-id used for [role]. */
    public fun configureDefault(role: PrinterRole, deviceId: DeviceId)

    /** The configured device-id for [role], or `null` if unset. */
    public fun defaultFor(role: PrinterRole): DeviceId?

    /** Replace the fallback behaviour. */
    public fun configureFallback(behavior: RupeeFallback)

    /** Telemetry stream. */
    @ExperimentalPrintingApi
    public val telemetry: Flow<PrintingTelemetry>

    /**
     * shared starts as NoopPrintingApi, so callers never need a null check before a real
     * implementation is installed.
     */
    public companion object {
        /** Shared instance. */
        var shared: PrintingApi = NoopPrintingApi
            // Only code in this module can replace the shared instance; other modules can read it
            // but not assign it.
            internal set

        /** Installs [api] as [shared]. Named apart on the JVM from the setter of [shared]. */
        @JvmName("installShared")
        internal fun setShared(api: PrintingApi) {
            shared = api
        }
    }
}
