package com.seldaro.printing.api

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError

/**
 * Telemetry events describing the lifecycle of print jobs and transport connections.
 */
@ExperimentalPrintingApi
sealed class PrintingTelemetry {

    /** A print job was submitted. */
    data class JobSubmitted(val jobId: String) : PrintingTelemetry()

    /** A job was confirmed printed. */
    data class JobConfirmed(val jobId: String, val durationMs: Long) : PrintingTelemetry()

    /** A job failed. */
    data class JobFailed(val jobId: String, val error: PrintError, val durationMs: Long) : PrintingTelemetry()

    /** The transport connection was successfully opened. */
    data class ConnectionOpened(val deviceId: DeviceId) : PrintingTelemetry()

    /** The transport connection was closed. */
    data class ConnectionClosed(val deviceId: DeviceId) : PrintingTelemetry()
}
