package com.seldaro.printing.queue

import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrintJobState
import kotlinx.coroutines.flow.Flow

/** The states a job never leaves on its own. */
val TERMINAL_PRINT_STATES: Set<PrintJobState> =
    setOf(PrintJobState.Confirmed, PrintJobState.Failed, PrintJobState.Cancelled)

/**
 * Storage of print jobs behind [PrintQueue].
 */
interface PrintJobStore {
    /** Every stored job, republished after each change. */
    val jobs: Flow<List<PrintJob>>

    /** Stores a new job; fails with DuplicateJob for a known id, QueueFull when nothing can be evicted. */
    suspend fun insert(job: PrintJob): Result<PrintJob>

    /**
     * Compare-and-set: moves [jobId] to [newState] only when its current state is one of
     * [expectedStates]; otherwise fails and leaves the job as it is.
     */
    suspend fun transition(
        jobId: String,
        expectedStates: Set<PrintJobState>,
        newState: PrintJobState,
        failureReason: String? = null,
        nowMs: Long,
    ): Result<PrintJob>

    suspend fun get(jobId: String): PrintJob?

    /** InFlight jobs not updated for more than [staleMs]. */
    suspend fun sweepStuck(nowMs: Long, staleMs: Long): List<PrintJob>

    suspend fun delete(jobId: String)

    /** Removes terminal jobs not updated for more than [olderThanMs]; returns how many. */
    suspend fun purgeTerminal(nowMs: Long, olderThanMs: Long): Int

    suspend fun count(): Int
}
