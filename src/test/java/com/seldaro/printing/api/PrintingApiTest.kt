/*
 * Drives PrintingApi end to end through Koin against a LoopbackPrinter, a raw TCP server on
 * loopback that answers status queries, or a mocked IPP HTTP client. It covers wiring, connecting,
 * submitting, confirming, failing, cancelling, retrying, role defaults and the rupee fallback.
 * Telemetry is collected in a coroutine launched UNDISPATCHED, so it is subscribed before the
 * first api call, and its events are then awaited with waitUntil. tearDown stops Koin and closes
 * the server socket.
 */
package com.seldaro.printing.api

import com.seldaro.printing.LoopbackPrinter
import com.seldaro.printing.di.bootstrapPrintingApi
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PaperSize
import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.PrintJobState
import com.seldaro.printing.model.PrinterRole
import com.seldaro.printing.model.RupeeFallback
import com.seldaro.printing.protocol.EncodeOptions
import com.seldaro.printing.protocol.EscPosDocument
import com.seldaro.printing.protocol.ZplDocument
import com.seldaro.printing.queue.PrintErrorException
import com.seldaro.printing.protocol.ipp.IppWriter
import com.seldaro.printing.queue.PrintQueue
import com.seldaro.printing.startPrinting
import com.seldaro.printing.transport.IppTransport
import com.seldaro.printing.waitUntil
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.stopKoin

class PrintingApiTest {
    @TempDir
    lateinit var dir: Path
    /**
     * JUnit Jupiter creates a new test instance per test method by default, so each test gets its
     * own loopback server on a free port.
     */
    private val printer = LoopbackPrinter()
    private val label = ZplDocument { start().fieldData("label").end() }

    @AfterTest
    fun tearDown() {
        stopKoin()
        printer.close()
    }

    /**
     * Unwraps the PrintError from a failed Result; a success or any other exception type makes the
     * cast throw and fails the test.
     */
    private fun error(result: Result<*>): PrintError = (result.exceptionOrNull() as PrintErrorException).error

    /**
     * Targets the loopback printer from originator till-1; with the app and business set by
     * startPrinting, opts(1) gives the job id app:business:till-1:1.
     */
    private fun opts(sequence: Long) = PrintOptions(originatorId = "till-1", sequence = sequence, deviceId = printer.deviceId)

    @Test
    fun `wiring resolves the shared RealPrintingApi, and the no-op api explains itself`() = runBlocking<Unit> {
        // The no-op api answers without Koin having been started.
        assertIs<PrintError.Transport.UnsupportedOnPlatform>(error(NoopPrintingApi.connect(printer.deviceId)))
        assertIs<PrintError.Queue.StorageFailure>(error(NoopPrintingApi.submit(label, opts(1))))

        val api = startPrinting(dir).get<PrintingApi>()
        assertIs<RealPrintingApi>(api)
        assertSame(api, PrintingApi.shared)
        // bootstrapPrintingApi replaces whatever PrintingApi.shared held before.
        bootstrapPrintingApi(NoopPrintingApi)
        assertSame(NoopPrintingApi, PrintingApi.shared)
    }

    @Test
    fun `connect opens the registry's transport and disconnect closes it`() = runBlocking<Unit> {
        val api = startPrinting(dir).get<PrintingApi>()
        val events = mutableListOf<PrintingTelemetry>()
        // On runBlocking's single thread a plainly launched collector would not subscribe until
        // the test suspends, and could miss the first events.
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { api.telemetry.collect { events += it } }

        assertTrue(api.connect(printer.deviceId).isSuccess)
        assertEquals(PrintingState.Connected(setOf(printer.deviceId)), api.state.value)
        api.disconnect(printer.deviceId)
        assertEquals(PrintingState.Idle, api.state.value)
        // The failed cups connect adds no telemetry, so exactly two events are expected below.
        assertEquals(
            PrintError.Transport.UnsupportedOnPlatform("current", "cups"),
            error(api.connect(DeviceId.cups("front-desk"))),
        )
        waitUntil { events.size == 2 }
        assertEquals(
            listOf(PrintingTelemetry.ConnectionOpened(printer.deviceId), PrintingTelemetry.ConnectionClosed(printer.deviceId)),
            events,
        )
        collector.cancel()
    }

    @Test
    fun `submit writes to the role's default printer, which confirms the job by its status reply`() = runBlocking<Unit> {
        val api = startPrinting(dir).get<PrintingApi>()
        api.connect(printer.deviceId)
        // The submit below names no device, only the Receipt role, so it is sent to this default.
        api.configureDefault(PrinterRole.Receipt, printer.deviceId)
        val progress = mutableListOf<Progress>()

        val handle = api.submit(
            TestPagePrintDocument,
            PrintOptions("till-1", 7, role = PrinterRole.Receipt, onProgress = { progress += it }),
        ).getOrThrow()

        // The job reaches Confirmed because the loopback printer answers the status query.
        val job = withTimeout(5_000) { handle.await(api) }
        assertEquals(PrintJobState.Confirmed, job.state)
        val page = TestPagePrintDocument.encode(EncodeOptions(PaperSize.Thermal80))
        // After the page, DLE EOT 4 (0x10 0x04 0x04) is written; that is the status query the
        // loopback printer answers with 0x12.
        assertContentEquals(page + byteArrayOf(0x10, 0x04, 0x04), printer.received())
        // A single progress event whose sent and total counts are both the full page size.
        assertEquals(listOf(Progress(page.size.toLong(), page.size.toLong())), progress)
    }

    @Test
    fun `submit refuses a blank tenant, a missing default and the same receipt twice`() = runBlocking<Unit> {
        val api = startPrinting(dir).get<PrintingApi>()
        api.connect(printer.deviceId)
        // Being connected is not enough: with no deviceId and no Receipt default, submit fails
        // with NotConnected.
        assertEquals(PrintError.Transport.NotConnected, error(api.submit(label, PrintOptions("till-1", 1))))

        AppContextHolder.businessId = ""
        // A blank business id is refused as a storage failure before anything is sent; the value
        // is restored right after.
        assertIs<PrintError.Queue.StorageFailure>(error(api.submit(label, opts(1))))
        AppContextHolder.businessId = "business"

        val first = api.submit(label, opts(1)).getOrThrow()
        // The same originator and sequence give the same id, so the second submit fails with
        // DuplicateJob naming the first job.
        assertEquals(PrintError.Queue.DuplicateJob(first.jobId), error(api.submit(label, opts(1))))
        // Waits for the first job's bytes to arrive before tearDown closes the server.
        waitUntil { printer.received().size == label.encode(EncodeOptions(PaperSize.Thermal80)).size }
    }

    @Test
    fun `a failed write fails the submit and the job, with telemetry`() = runBlocking<Unit> {
        val koin = startPrinting(dir)
        // Answers Get-Printer-Attributes with successful-ok and Print-Job with client-error-not-possible.
        val client = HttpClient(
            MockEngine { request ->
                val status = if (request.body.toByteArray()[3] == 0x0B.toByte()) 0x0000 else 0x0404
                respond(IppWriter().apply { versionAndOp(status.toShort(), 1); endAttributes() }.toBytes())
            },
        )
        // Replaces the registry's transport for the ipp scheme with one built on the mock client.
        koin.get<PrinterRegistry>().installTransportFactory("ipp") { IppTransport(it, client) }
        val api = koin.get<PrintingApi>()
        val events = mutableListOf<PrintingTelemetry>()
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { api.telemetry.collect { events += it } }
        val device = DeviceId.ipp("office.local")
        api.connect(device).getOrThrow()

        // The IPP status appears in hex, so 0x0404 shows as 0x404.
        assertEquals("I/O failure: Print-Job IPP status 0x404", api.submit(label, opts(1).copy(deviceId = device)).exceptionOrNull()?.message)
        val job = koin.get<PrintQueue>().get("app:business:till-1:1")!!
        assertEquals(PrintJobState.Failed to "I/O failure: Print-Job IPP status 0x404", job.state to job.failureReason)
        // Three events arrive in total, and the last is JobFailed.
        waitUntil { events.size == 3 }
        assertIs<PrintingTelemetry.JobFailed>(events.last())
        collector.cancel()
    }

    @Test
    fun `confirmPrinted and reportNotPrinted end in-flight jobs, with telemetry`() = runBlocking<Unit> {
        val koin = startPrinting(dir)
        val api = koin.get<PrintingApi>()
        val events = mutableListOf<PrintingTelemetry>()
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { api.telemetry.collect { events += it } }
        api.connect(printer.deviceId)
        val printed = api.submit(label, opts(1)).getOrThrow().jobId
        val lost = api.submit(label, opts(2)).getOrThrow().jobId
        // Both jobs must reach InFlight first, because PrintQueue confirms and reports only from
        // InFlight.
        withTimeout(5_000) { api.pendingConfirmation.first { it.size == 2 } }

        api.confirmPrinted(printed)
        api.reportNotPrinted(lost)
        api.disconnect(printer.deviceId)

        val queue = koin.get<PrintQueue>()
        assertEquals(PrintJobState.Confirmed, queue.get(printed)?.state)
        assertEquals(PrintJobState.Failed, queue.get(lost)?.state)
        // Telemetry keeps call order: both submits before the confirm, the failure and the close.
        waitUntil { events.size == 6 }
        assertEquals(
            listOf("ConnectionOpened", "JobSubmitted", "JobSubmitted", "JobConfirmed", "JobFailed", "ConnectionClosed"),
            events.map { it::class.simpleName },
        )
        collector.cancel()
    }

    @Test
    fun `cancel ends a job`() = runBlocking<Unit> {
        val koin = startPrinting(dir)
        val api = koin.get<PrintingApi>()
        api.connect(printer.deviceId)
        val id = api.submit(label, opts(1)).getOrThrow().jobId

        api.cancel(id)

        // A PrintJobHandle built from the id alone is enough to await the job.
        assertEquals(PrintJobState.Cancelled, withTimeout(5_000) { PrintJobHandle(id).await(api) }.state)
    }

    @Test
    fun `retry resends the stored bytes, and fails the job again without a connection`() = runBlocking<Unit> {
        val koin = startPrinting(dir)
        val api = koin.get<PrintingApi>()
        val queue = koin.get<PrintQueue>()
        api.connect(printer.deviceId)
        val id = api.submit(label, opts(1)).getOrThrow().jobId
        val bytes = label.encode(EncodeOptions(PaperSize.Thermal80))
        // Moves the InFlight job to Failed, the only state PrintQueue.retry starts from.
        api.reportNotPrinted(id)

        api.retry(id)
        waitUntil { printer.received().size == 2 * bytes.size }
        assertContentEquals(bytes + bytes, printer.received())
        // One retry raised retryCount to 1, and the resent job is InFlight again.
        assertEquals(PrintJobState.InFlight to 1, queue.get(id)!!.let { it.state to it.retryCount })

        api.disconnect(printer.deviceId)
        api.reportNotPrinted(id)
        api.retry(id)
        val job = queue.get(id)!!
        // With the default limit of 3 retries, a second retry is still allowed (retryCount 1 is
        // below 3); with no connection it fails again and the count reaches 2.
        assertEquals(PrintJobState.Failed to 2, job.state to job.retryCount)
        assertEquals(PrintError.Transport.NotConnected.message, job.failureReason)
    }

    @Test
    fun `role defaults are kept per app and business`() {
        val koin = startPrinting(dir)
        val device = DeviceId.tcp("kitchen.local")
        koin.get<PrintingApi>().configureDefault(PrinterRole.Label, device)

        // A fresh RealPrintingApi built from the same Koin dependencies sees the default, so it is
        // not held only by the instance that set it.
        assertEquals(device, RealPrintingApi(koin.get(), koin.get()).defaultFor(PrinterRole.Label))
        AppContextHolder.businessId = "another-business"
        // Changing the business id hides the default, so defaults are keyed per business.
        assertNull(RealPrintingApi(koin.get(), koin.get()).defaultFor(PrinterRole.Label))
    }

    @Test
    fun `configureFallback changes how later submits encode the rupee sign`() = runBlocking<Unit> {
        val koin = startPrinting(dir)
        val api = koin.get<PrintingApi>()
        val price = EscPosDocument { text("₹5") }
        api.connect(printer.deviceId)

        // Under the default fallback this job encodes the rupee sign as Rs.; the job submitted
        // after configureFallback keeps the glyph, so encoding is fixed at submit time.
        val abbreviated = api.submit(price, opts(1)).getOrThrow().jobId
        api.configureFallback(RupeeFallback.PassThrough)
        val glyph = api.submit(price, opts(2)).getOrThrow().jobId

        val jobs = withTimeout(5_000) { listOf(abbreviated, glyph).map { PrintJobHandle(it).await(api) } }
        // ESC @ is the ESC/POS initialise command at the start of each blob; only the text after
        // it is compared.
        assertEquals(listOf("Rs.5", "₹5"), jobs.map { it.documentBlob.decodeToString().substringAfter("\u001B@") })
    }
}
