/*
 * Stores print jobs in a key-value store as one JSON blob per job plus a JSON list of ids that
 * fixes their order, and mirrors the decoded rows into a StateFlow for observers. Each suspending
 * operation takes one Mutex, reads the index and rows from storage, writes any changes back and,
 * when something changed, republishes the list. A removed row is overwritten with an empty string,
 * which reads treat as absent. When the index already holds 500 ids, an insert evicts the first
 * confirmed job in index order. Decode failures are logged, and the row or index involved is
 * treated as empty instead of being thrown.
 */
package com.seldaro.printing.queue

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrintJobState
import com.seldaro.storage.store.UserDefaults
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

class SqlPrintJobStore(
    private val userDefaults: UserDefaults = UserDefaults.shared(),
) : PrintJobStore {
    private val json = AppJson.json

    /**
     * Serializes every suspending method so read-modify-write of the index and rows never
     * interleaves between coroutines; the private helpers take no lock and rely on their callers
     * holding it.
     */
    private val mutex = Mutex()
    private val indexKey = "print_jobs_index"

    /**
     * Only init and publish assign this, so observers see the state as of the last change.
     */
    private val _jobs = MutableStateFlow<List<PrintJob>>(emptyList())
    override val jobs: Flow<List<PrintJob>> = _jobs.asStateFlow()

    init {
        // Hydrate synchronously on construction. If that hydrate throws we do
        // not propagate the exception; we log it and start with an empty index.
        try {
            _jobs.value = readAll()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("SqlPrintJobStore", "Initial hydrate failed: ${e.message}", e)
            _jobs.value = emptyList()
        }
    }

    private fun jobKey(id: String): String = "print_job_$id"

    override suspend fun insert(job: PrintJob): Result<PrintJob> = mutex.withLock {
        val ids = readIds().toMutableList()
        // A duplicate id is rejected before any storage write, leaving the existing row untouched.
        if (ids.contains(job.id)) {
            return Result.failure(PrintError.Queue.DuplicateJob(job.id).toThrowable())
        }
        // An id whose row is missing or undecodable reads as null here, so it is never chosen for
        // eviction even though it fills a slot.
        if (ids.size >= 500) {
            // Evict the first CONFIRMED row in index order so active work is
            // never sacrificed for a finished label. If there are no confirmed
            // rows that can be evicted, reject the insert with QueueFull.
            val evictId = ids.firstOrNull { id ->
                readOne(id)?.state == PrintJobState.Confirmed
            }
            if (evictId == null) return Result.failure(PrintError.Queue.QueueFull.toThrowable())
            ids.remove(evictId)
            userDefaults.store(jobKey(evictId), "")
        }
        return try {
            // The row is written before the index so that publish, which reads rows back by id,
            // finds the new job.
            userDefaults.store(jobKey(job.id), json.encodeToString(PrintJob.serializer(), job))
            ids.add(job.id)
            writeIds(ids)
            publish(ids)
            Result.success(job)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("SqlPrintJobStore", "insert failed: ${e.message}", e)
            Result.failure(PrintError.Queue.StorageFailure(e.message ?: "unknown").toThrowable())
        }
    }

    override suspend fun transition(
        jobId: String,
        expectedStates: Set<PrintJobState>,
        newState: PrintJobState,
        failureReason: String?,
        nowMs: Long,
    ): Result<PrintJob> = mutex.withLock {
        val current = readOne(jobId)
            ?: return Result.failure(
                PrintError.Queue.StorageFailure("Not found: $jobId").toThrowable(),
            )
        // Compare-and-set: for example, expecting {Pending} while the row is InFlight fails
        // without writing anything.
        if (current.state !in expectedStates) {
            return Result.failure(
                PrintError.Queue.StorageFailure(
                    "CAS failed for $jobId: expected one of $expectedStates but was ${current.state}",
                ).toThrowable(),
            )
        }
        // Only the timestamp matching newState changes. A null failureReason keeps the previous
        // one, and retryCount rises only on Failed to Pending, for example from 2 to 3.
        val updated = current.copy(
            state = newState,
            submittedAt = if (newState == PrintJobState.Submitted) nowMs else current.submittedAt,
            confirmedAt = if (newState == PrintJobState.Confirmed) nowMs else current.confirmedAt,
            failedAt = if (newState == PrintJobState.Failed) nowMs else current.failedAt,
            failureReason = failureReason ?: current.failureReason,
            retryCount = if (newState == PrintJobState.Pending && current.state == PrintJobState.Failed)
                current.retryCount + 1 else current.retryCount,
            updatedAt = nowMs,
        )
        return try {
            userDefaults.store(jobKey(jobId), json.encodeToString(PrintJob.serializer(), updated))
            // The index is unchanged by a transition, so it is re-read just to rebuild the
            // published list.
            publish(readIds())
            Result.success(updated)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("SqlPrintJobStore", "transition failed: ${e.message}", e)
            Result.failure(PrintError.Queue.StorageFailure(e.message ?: "unknown").toThrowable())
        }
    }

    override suspend fun get(jobId: String): PrintJob? = mutex.withLock { readOne(jobId) }

    /**
     * Read-only, so the state is not changed. With nowMs 10000, updatedAt 4000 and staleMs 5000,
     * the age of 6000 exceeds the limit and the job is returned; an age equal to staleMs is not.
     */
    override suspend fun sweepStuck(nowMs: Long, staleMs: Long): List<PrintJob> = mutex.withLock {
        readAll().filter { j ->
            j.state == PrintJobState.InFlight && (nowMs - j.updatedAt) > staleMs
        }
    }

    override suspend fun delete(jobId: String) {
        mutex.withLock {
            val ids = readIds().toMutableList()
            // An id absent from the index is a no-op: nothing is written or published.
            if (ids.remove(jobId)) {
                userDefaults.store(jobKey(jobId), "")
                writeIds(ids)
                publish(ids)
            }
        }
    }

    override suspend fun purgeTerminal(nowMs: Long, olderThanMs: Long): Int = mutex.withLock {
        val ids = readIds().toMutableList()
        // Ids whose row is missing or undecodable are purged as well.
        val toRemove = ids.filter { id ->
            val j = readOne(id) ?: return@filter true
            // For example, a job in TERMINAL_PRINT_STATES updated at 1000 with nowMs 9000 and
            // olderThanMs 5000 has age 8000 and is purged.
            j.state in TERMINAL_PRINT_STATES && (nowMs - j.updatedAt) > olderThanMs
        }
        // Returning early skips rewriting the index and republishing when nothing matched.
        if (toRemove.isEmpty()) return@withLock 0
        toRemove.forEach { userDefaults.store(jobKey(it), "") }
        ids.removeAll(toRemove)
        writeIds(ids)
        publish(ids)
        toRemove.size
    }

    /**
     * Counts index entries, including ids whose rows no longer decode, so it can exceed the size
     * of the published list.
     */
    override suspend fun count(): Int = mutex.withLock { readIds().size }

    // -- internals -----------------------------------------------------------

    private fun readIds(): List<String> {
        val raw = userDefaults.retrieve(indexKey)
        // An empty value means the index was never written.
        if (raw.isEmpty()) return emptyList()
        return try {
            json.decodeFromString(ListSerializer(String.serializer()), raw)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Reset to an empty index so the app continues; the orphaned blobs
            // are unreachable.
            SeldaroLogger.e("SqlPrintJobStore", "Index decode failed; resetting: ${e.message}", e)
            // The reset is not persisted; the next writeIds replaces the stored index.
            emptyList()
        }
    }

    private fun writeIds(ids: List<String>) {
        userDefaults.store(
            indexKey,
            json.encodeToString(
                ListSerializer(String.serializer()),
                ids,
            ),
        )
    }

    private fun readOne(id: String): PrintJob? {
        val raw = userDefaults.retrieve(jobKey(id))
        // Blanked rows from delete, purge or eviction land here and read as missing.
        if (raw.isEmpty()) return null
        return try {
            json.decodeFromString(PrintJob.serializer(), raw)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Per-row decode failure: log it, then treat the row as missing.
            SeldaroLogger.e("SqlPrintJobStore", "Decode of $id failed: ${e.message}", e)
            null
        }
    }

    private fun readAll(): List<PrintJob> = readIds().mapNotNull { readOne(it) }

    private fun publish(ids: List<String>) {
        // Ids whose rows are missing or undecodable are dropped, keeping index order for the rest.
        _jobs.value = ids.mapNotNull { readOne(it) }
    }
}
