package com.seldaro.printing.api

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.printing.model.ProtocolType
import com.seldaro.printing.transport.PrinterTransport
import java.util.concurrent.CancellationException

/**
 * Issues a best-effort, protocol-specific status query to the printer and, on a positive read,
 * marks the job confirmed in the queue.
 *
 * This never throws to the caller: probing is advisory. A failed probe just leaves the job
 * unconfirmed. A `CancellationException` IS re-thrown so structured concurrency is preserved.
 */
internal suspend fun RealPrintingApi.checkPrintedById(transport: PrinterTransport, jobId: String, protocol: ProtocolType) {
    try {
        // IPP job-state probe: read a short response and check whether it names a
        // completed job state.
        //
        // We don't bubble transport-level read errors up to the caller: if the printer
        // doesn't support the probe, we just leave the job as it is.
        if (transport.deviceId.scheme in RealPrintingApi.IPP_SCHEMES) {
            // A failed or timed-out read becomes null, leaving the job unconfirmed.
            val response = transport.read(64, timeoutMs = 1_000).getOrNull()
            // Trimming and lowercasing lets padded or upper-case replies match the completed
            // states.
            val state = response?.decodeToString()?.trim()?.lowercase()

            if (state != null && state in RealPrintingApi.IPP_COMPLETED_JOB_STATES) {
                // Persist the CONFIRMED transition for this job id.
                queue.markConfirmed(jobId)
            }
        } else if (protocol == ProtocolType.EscPos && transport.deviceId.scheme in RealPrintingApi.RAW_BYTE_PIPE_SCHEMES) {
            // ESC/POS `DLE EOT` real-time status query; any non-empty read counts as a
            // positive ack.
            transport.write(byteArrayOf(0x10, 0x04, 0x04))
            val ack = transport.read(maxBytes = 4, timeoutMs = 1_000).getOrNull()

            // Byte contents are not inspected; only an empty or failed read skips confirmation.
            if (ack != null && ack.isNotEmpty()) {
                queue.markConfirmed(jobId)
            }
        }
    } catch (e: Exception) {
        // Catching Exception also swallows coroutine cancellation; rethrow it before logging so
        // cancellation propagates.
        if (e is CancellationException) throw e
        SeldaroLogger.w("RealPrintingApi", "Status readback for $jobId failed: ${e.message}")
    }
}
