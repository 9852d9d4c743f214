/*
 * Keeps print jobs in an insertion-ordered map guarded by one coroutine mutex, so reads and writes
 * run one at a time. Insert, transition, delete and purgeTerminal change the map and republish the
 * full list to jobs while still holding the lock, so observers see changes in order. Transition
 * works as a compare-and-set on job state, stamping timestamps and retry counts as a job moves.
 */
package com.seldaro.printing.queue

import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrintJobState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * In-memory [PrintJobStore].
 *
 * The [jobs] flow is republished with a snapshot of all jobs after every change.
 */
class InMemoryPrintJobStore : PrintJobStore {
    private val mutex = Mutex()
    /**
     * Replacing a value under an existing key keeps its place in this map, so insert evicts the
     * confirmed job inserted earliest, not the one confirmed earliest.
     */
    private val byId = LinkedHashMap<String, PrintJob>()
    private val _jobs = MutableStateFlow<List<PrintJob>>(emptyList())
    override val jobs: StateFlow<List<PrintJob>> = _jobs.asStateFlow()

    override suspend fun insert(job: PrintJob): Result<PrintJob> = mutex.withLock {
        // The duplicate check runs before the capacity check, so a repeated id fails as a
        // duplicate even when the store is full, and nothing is evicted.
        if (byId.containsKey(job.id)) {
            return Result.failure(PrintError.Queue.DuplicateJob(job.id).toThrowable())
        }
        // When full, make room by evicting the oldest confirmed job; otherwise reject.
        if (byId.size >= 500) {
            val evict = byId.entries
                .firstOrNull { it.value.state == PrintJobState.Confirmed }
                ?.key
                ?: return Result.failure(PrintError.Queue.QueueFull.toThrowable())
            // The eviction is not published on its own; the publish after the new job is stored
            // covers both changes.
            byId.remove(evict)
        }
        byId[job.id] = job
        publish()
        Result.success(job)
    }

    override suspend fun transition(
        jobId: String,
        expectedStates: Set<PrintJobState>,
        newState: PrintJobState,
        failureReason: String?,
        nowMs: Long,
    ): Result<PrintJob> = mutex.withLock {
        val current = byId[jobId]
            ?: return Result.failure(PrintError.Queue.StorageFailure("Not found: $jobId").toThrowable())
        // An empty expectedStates set makes every transition fail here.
        if (current.state !in expectedStates) {
            return Result.failure(
                PrintError.Queue.StorageFailure(
                    "CAS failed for $jobId: expected one of $expectedStates but was ${current.state}"
                ).toThrowable()
            )
        }

        // Only a move from Failed to Pending counts as a retry: a job with retryCount 2 that goes
        // back to Pending gets 3.
        val isRetry = newState == PrintJobState.Pending && current.state == PrintJobState.Failed
        // Each timestamp is set only when the job enters that state, and a null failureReason
        // keeps the earlier reason.
        val updated = current.copy(
            state = newState,
            submittedAt = if (newState == PrintJobState.Submitted) nowMs else current.submittedAt,
            confirmedAt = if (newState == PrintJobState.Confirmed) nowMs else current.confirmedAt,
            failedAt = if (newState == PrintJobState.Failed) nowMs else current.failedAt,
            failureReason = failureReason ?: current.failureReason,
            retryCount = if (isRetry) current.retryCount + 1 else current.retryCount,
            updatedAt = nowMs,
        )
        byId[jobId] = updated
        publish()
        Result.success(updated)
    }

    override suspend fun get(jobId: String): PrintJob? =
        mutex.withLock { byId[jobId] }

    override suspend fun sweepStuck(nowMs: Long, staleMs: Long): List<PrintJob> =
        mutex.withLock {
            // This only reads the store: nothing is removed or published. With nowMs 10000,
            // updatedAt 4000 and staleMs 5000, 6000 > 5000, so the job is returned; an age of
            // exactly staleMs is not.
            byId.values.filter {
                it.state == PrintJobState.InFlight &&
                    nowMs - it.updatedAt > staleMs
            }
        }

    override suspend fun delete(jobId: String) {
        mutex.withLock {
            byId.remove(jobId)
            // This publishes even when no job had this id; StateFlow does not emit a list equal to
            // its current value.
            publish()
        }
    }

    override suspend fun purgeTerminal(nowMs: Long, olderThanMs: Long): Int =
        mutex.withLock {
            val toRemove = byId.values
                .filter { it.state in TERMINAL_PRINT_STATES && nowMs - it.updatedAt > olderThanMs }
                .map { it.id }
            toRemove.forEach { byId.remove(it) }
            // Publishing is skipped when nothing matched, and the returned count is the number of
            // jobs removed.
            if (toRemove.isNotEmpty()) publish()
            toRemove.size
        }

    override suspend fun count(): Int = mutex.withLock { byId.size }

    private fun publish() {
        _jobs.value = byId.values.toList()
    }
}
