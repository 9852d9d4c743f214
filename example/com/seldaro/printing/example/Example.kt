package com.seldaro.printing.example

import com.seldaro.printing.api.AppContextHolder
import com.seldaro.printing.api.PrintOptions
import com.seldaro.printing.api.PrintingApi
import com.seldaro.printing.api.PrintingTelemetry
import com.seldaro.printing.api.TestPagePrintDocument
import com.seldaro.printing.di.printingModule
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrinterRole
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * Prints the built-in test page on the printer whose device URI is the first argument
 * (tcp://, ipp://, ipps://, ipp-tcp:// or usb://), the way an app embeds the library.
 */
fun main(args: Array<String>) = runBlocking {
    val device = DeviceId.parse(args.firstOrNull() ?: error("usage: Example DEVICE_URI"))
    val api = startKoin { modules(printingModule) }.koin.get<PrintingApi>()
    AppContextHolder.appId = "example-app"
    AppContextHolder.businessId = "example-business"

    val seen = mutableListOf<PrintingTelemetry>()
    val telemetry = launch(start = CoroutineStart.UNDISPATCHED) { api.telemetry.collect { seen += it } }

    api.connect(device).getOrThrow()
    api.configureDefault(PrinterRole.Receipt, device)
    val handle = api.submit(
        TestPagePrintDocument,
        PrintOptions(originatorId = "example", sequence = System.currentTimeMillis(), role = PrinterRole.Receipt),
    ).getOrThrow()
    // A printer that reads back confirms the job itself; otherwise the operator would confirm it.
    if (withTimeoutOrNull(3_000) { handle.await(api) } == null) api.confirmPrinted(handle.jobId)
    val job = handle.await(api)
    println("Job ${job.id}: ${job.state}")

    api.disconnect(device)
    delay(100)
    telemetry.cancel()
    seen.forEach { println("Telemetry: $it") }
    stopKoin()
}
