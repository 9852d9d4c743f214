/*
 * Covers the job stores and the PrintQueue state machine. Most store tests run once against
 * InMemoryPrintJobStore and once against SqlPrintJobStore, which is backed by a properties file in
 * the temporary directory, so both stores must behave the same. job builds a job with fixed tenant
 * fields and a chosen state and update time, and error unwraps the PrintError carried by a failed
 * Result.
 */
package com.seldaro.printing.queue

import com.seldaro.printing.api.PrinterRegistry
import com.seldaro.printing.api.RealPrintingApi
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrintJobState
import com.seldaro.printing.model.ProtocolType
import com.seldaro.printing.waitUntil
import com.seldaro.storage.store.UserDefaults
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

class PrintQueueTest {
    @TempDir
    lateinit var dir: Path

    /**
     * One day in milliseconds, 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000

    /**
     * "sql" selects the persistent store, and any other value selects the in-memory one.
     */
    private fun store(kind: String): PrintJobStore =
        if (kind == "sql") SqlPrintJobStore(UserDefaults(dir.resolve("jobs.properties").toFile())) else InMemoryPrintJobStore()

    private fun job(id: String, state: PrintJobState = PrintJobState.Pending, updatedAt: Long = 0) = PrintJob(
        id = id, appId = "app", businessId = "business", originatorId = "till", sequence = 1, state = state,
        transportUri = "tcp://printer:9100", protocol = ProtocolType.EscPos, documentBlob = byteArrayOf(1, 2),
        optionsJson = "{}", createdAt = updatedAt, updatedAt = updatedAt,
    )

    private fun error(result: Result<*>): PrintError = (result.exceptionOrNull() as PrintErrorException).error

    @Test
    fun `SqlPrintJobStore keeps jobs across a restart, and the startup sweep purges day-old terminal jobs`() = runBlocking<Unit> {
        val defaults = UserDefaults(dir.resolve("jobs.properties").toFile())
        val before = SqlPrintJobStore(defaults)
        val now = System.currentTimeMillis()
        before.insert(job("old", PrintJobState.Confirmed, updatedAt = now - 2 * day))
        before.insert(job("recent", PrintJobState.Confirmed, updatedAt = now))
        before.insert(job("waiting", PrintJobState.InFlight, updatedAt = now - 2 * day))

        // A second store over a new UserDefaults on the same file acts as a restart, and it must
        // see all three jobs in insertion order.
        val restarted = SqlPrintJobStore(UserDefaults(dir.resolve("jobs.properties").toFile()))
        assertEquals(listOf("old", "recent", "waiting"), restarted.jobs.first().map { it.id })
        // Building RealPrintingApi runs the startup sweep, and waitUntil polls for it to finish.
        // The two-day-old Confirmed job goes, the recent one stays, and the equally old InFlight
        // job stays because it is not terminal.
        val api = RealPrintingApi(PrintQueue(restarted, RetryPolicy.Default), PrinterRegistry(), defaults)
        waitUntil { api.jobs.value.map { it.id } == listOf("recent", "waiting") }
    }

    @ParameterizedTest
    @ValueSource(strings = ["memory", "sql"])
    fun `a full store evicts the oldest confirmed job, else refuses with QueueFull`(kind: String) = runTest {
        val store = store(kind)
        // Fills the store to 500 jobs, of which only job-3 and job-4 are Confirmed.
        repeat(500) { store.insert(job("job-$it", if (it in 3..4) PrintJobState.Confirmed else PrintJobState.Pending)) }

        // Each insert into the full store evicts one Confirmed job. Once both are gone the third
        // insert is refused and the count stays at 500, because Pending jobs are not evicted.
        store.insert(job("new-1")).getOrThrow()
        store.insert(job("new-2")).getOrThrow()
        assertEquals(PrintError.Queue.QueueFull, error(store.insert(job("new-3"))))
        assertNull(store.get("job-3"))
        assertNull(store.get("job-4"))
        assertEquals(500, store.count())
    }

    @ParameterizedTest
    @ValueSource(strings = ["memory", "sql"])
    fun `transitions are compare-and-set, and a Failed job that goes back to Pending counts a retry`(kind: String) = runTest {
        val store = store(kind)
        store.insert(job("a"))
        // Inserting an id that is already present fails with DuplicateJob.
        assertEquals(PrintError.Queue.DuplicateJob("a"), error(store.insert(job("a"))))

        // The job is Pending, not Submitted, so the compare-and-set is refused and the state is
        // left unchanged.
        val refused = store.transition("a", setOf(PrintJobState.Submitted), PrintJobState.InFlight, nowMs = 5)
        assertTrue(error(refused).message.startsWith("Print job storage failure: CAS failed for a"))
        assertEquals(PrintJobState.Pending, store.get("a")?.state)

        store.transition("a", setOf(PrintJobState.Pending), PrintJobState.Failed, "jam", nowMs = 6).getOrThrow()
        // Moving from Failed back to Pending counts one retry and keeps the failure reason and the
        // failedAt time (6) from the earlier transition.
        val retried = store.transition("a", setOf(PrintJobState.Failed), PrintJobState.Pending, nowMs = 7).getOrThrow()
        assertEquals(Triple(1, "jam", 6L), Triple(retried.retryCount, retried.failureReason, retried.failedAt))
        // An unknown id fails rather than creating a job.
        assertTrue(store.transition("missing", setOf(PrintJobState.Pending), PrintJobState.Failed, nowMs = 8).isFailure)
    }

    @ParameterizedTest
    @ValueSource(strings = ["memory", "sql"])
    fun `purgeTerminal removes only terminal jobs older than the limit`(kind: String) = runTest {
        val store = store(kind)
        store.insert(job("done", PrintJobState.Confirmed, updatedAt = 0))
        store.insert(job("cancelled", PrintJobState.Cancelled, updatedAt = 900))
        store.insert(job("in-flight", PrintJobState.InFlight, updatedAt = 0))

        // At time 1,000 with a limit of 500, "done" (age 1,000) is purged, "cancelled" (age 100)
        // is too recent, and "in-flight" is not terminal.
        assertEquals(1, store.purgeTerminal(nowMs = 1_000, olderThanMs = 500))
        assertEquals(listOf("cancelled", "in-flight"), store.jobs.first().map { it.id })
        // sweepStuck reports the non-terminal job, whose age of 1,000 is past the stale limit of
        // 500.
        assertEquals(listOf("in-flight"), store.sweepStuck(nowMs = 1_000, staleMs = 500).map { it.id })
    }

    @Test
    fun `the queue keys jobs by tenant, originator and sequence and moves them only from the right states`() = runTest {
        // With maxRetries at 1, one retry succeeds and the next is refused.
        val queue = PrintQueue(InMemoryPrintJobStore(), RetryPolicy(maxRetries = 1))
        val device = DeviceId.tcp("printer")
        suspend fun submit(business: String) =
            queue.submit("app", business, "till", 9, ProtocolType.Zpl, device, byteArrayOf(1), "{}")
        val id = submit("business").getOrThrow().id
        // The same app, business, originator and sequence is refused, while a different business
        // with the same sequence counts as a new job.
        assertTrue(submit("business").isFailure)
        assertTrue(submit("other-business").isSuccess)

        // A new job is Pending and must be marked Submitted before it can go InFlight.
        assertTrue(queue.markInFlight(id).isFailure)
        queue.markSubmitted(id).getOrThrow()
        queue.markInFlight(id).getOrThrow()
        // InFlight jobs are the ones listed as awaiting confirmation.
        assertEquals(listOf(id), queue.pendingConfirmation.first().map { it.id })
        // retry is refused while the job is InFlight, and reportNotPrinted makes it retryable.
        assertTrue(queue.retry(id).isFailure)

        queue.reportNotPrinted(id).getOrThrow()
        queue.retry(id).getOrThrow()
        queue.markFailed(id, "offline").getOrThrow()
        assertTrue(error(queue.retry(id)).message.contains("Retry limit reached"))

        queue.cancel(id).getOrThrow()
        // A job that is already cancelled cannot be cancelled again.
        assertTrue(queue.cancel(id).isFailure)
        // The stored transport URI has port 9100 added by DeviceId.tcp.
        assertEquals("tcp://printer:9100", queue.get(id)?.transportUri)
    }
}
