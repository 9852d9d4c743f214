package com.seldaro.printing.queue

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrintJobState
import com.seldaro.printing.model.ProtocolType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The print queue: creates jobs and moves them through their states. Every state change goes
 * through [PrintJobStore.transition], so a job in an unexpected state fails instead of being
 * overwritten.
 */
class PrintQueue(
    private val store: PrintJobStore,
    private val retryPolicy: RetryPolicy,
) {
    val jobs: Flow<List<PrintJob>> = store.jobs

    /** Jobs written to the printer and still waiting for a confirmation or a not-printed report. */
    val pendingConfirmation: Flow<List<PrintJob>> =
        store.jobs.map { list -> list.filter { it.state == PrintJobState.InFlight } }

    /**
     * Stores a new Pending job. Its id is the idempotency key of app, business, originator and
     * sequence, so the same receipt submitted twice fails with DuplicateJob.
     */
    suspend fun submit(
        appId: String,
        businessId: String,
        originatorId: String,
        sequence: Long,
        protocol: ProtocolType,
        transportUri: DeviceId,
        documentBlob: ByteArray,
        optionsJson: String,
    ): Result<PrintJob> {
        val now = System.currentTimeMillis()
        return store.insert(
            PrintJob(
                id = "$appId:$businessId:$originatorId:$sequence",
                appId = appId,
                businessId = businessId,
                originatorId = originatorId,
                sequence = sequence,
                state = PrintJobState.Pending,
                transportUri = transportUri.uri,
                protocol = protocol,
                documentBlob = documentBlob,
                optionsJson = optionsJson,
                createdAt = now,
                updatedAt = now,
            ),
        )
    }

    suspend fun markSubmitted(jobId: String) = move(jobId, setOf(PrintJobState.Pending), PrintJobState.Submitted)

    suspend fun markInFlight(jobId: String) = move(jobId, setOf(PrintJobState.Submitted), PrintJobState.InFlight)

    suspend fun markFailed(jobId: String, reason: String) = move(
        jobId,
        setOf(PrintJobState.Pending, PrintJobState.Submitted, PrintJobState.InFlight),
        PrintJobState.Failed,
        reason,
    )

    suspend fun markConfirmed(jobId: String) = move(jobId, setOf(PrintJobState.InFlight), PrintJobState.Confirmed)

    /** The operator saw the job print. */
    suspend fun confirmPrinted(jobId: String) = markConfirmed(jobId)

    /** The operator saw that the job did not print. */
    suspend fun reportNotPrinted(jobId: String) =
        move(jobId, setOf(PrintJobState.InFlight), PrintJobState.Failed, "Reported as not printed")

    suspend fun cancel(jobId: String) = move(
        jobId,
        setOf(PrintJobState.Pending, PrintJobState.Submitted, PrintJobState.InFlight, PrintJobState.Failed),
        PrintJobState.Cancelled,
    )

    /** Moves a Failed job back to Pending, unless it has used up the retries of [retryPolicy]. */
    suspend fun retry(jobId: String): Result<PrintJob> {
        val job = store.get(jobId)
            ?: return Result.failure(PrintError.Queue.StorageFailure("Not found: $jobId").toThrowable())
        if (job.retryCount >= retryPolicy.maxRetries) {
            return Result.failure(
                PrintError.Queue.StorageFailure(
                    "Retry limit reached for $jobId (${job.retryCount} of ${retryPolicy.maxRetries})",
                ).toThrowable(),
            )
        }
        return move(jobId, setOf(PrintJobState.Failed), PrintJobState.Pending)
    }

    suspend fun get(jobId: String): PrintJob? = store.get(jobId)

    /** Removes terminal jobs older than [olderThanMs]; returns how many. */
    suspend fun purgeTerminal(olderThanMs: Long): Int =
        store.purgeTerminal(System.currentTimeMillis(), olderThanMs)

    private suspend fun move(
        jobId: String,
        expected: Set<PrintJobState>,
        newState: PrintJobState,
        reason: String? = null,
    ): Result<PrintJob> = store.transition(jobId, expected, newState, reason, System.currentTimeMillis())
}
