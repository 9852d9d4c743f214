package com.seldaro.printing.di

import com.seldaro.printing.api.PrinterRegistry
import com.seldaro.printing.api.PrintingApi
import com.seldaro.printing.api.RealPrintingApi
import com.seldaro.printing.discovery.BluetoothDiscovery
import com.seldaro.printing.discovery.MdnsDiscovery
import com.seldaro.printing.discovery.UsbDiscovery
import com.seldaro.printing.handler.PrinterHandler
import com.seldaro.printing.permission.PrintingPermissions
import com.seldaro.printing.queue.PrintJobStore
import com.seldaro.printing.queue.PrintQueue
import com.seldaro.printing.queue.RetryPolicy
import com.seldaro.printing.queue.SqlPrintJobStore
import com.seldaro.printing.repository.PrinterConfigRepository
import com.seldaro.printing.transport.PlatformPrintService
import com.seldaro.printing.transport.createPlatformPrintService
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Koin [Module] that wires the printing library's services together.
 *
 * Registers singletons for `PlatformPrintService`, `PrinterHandler`,
 * `PrinterConfigRepository`, `PrintJobStore`, `RetryPolicy`, `PrintQueue`,
 * `PrinterRegistry` (with its Bluetooth, mDNS and USB discovery strategies
 * installed) and `PrintingPermissions`, plus a `RealPrintingApi` bound as
 * [PrintingApi].
 *
 * `PrintQueue` and `RealPrintingApi` receive their dependencies through their
 * constructors, resolved here by Koin.
 *
 * When the [PrintingApi] binding is created, the instance is also registered as
 * the shared [PrintingApi] instance before it is returned.
 */
val printingModule: Module = module {
    single<PlatformPrintService> { createPlatformPrintService() }

    single<PrinterHandler> { PrinterHandler() }

    single<PrinterConfigRepository> { PrinterConfigRepository() }

    single<PrintJobStore> { SqlPrintJobStore() }

    single<RetryPolicy> { RetryPolicy.Default }

    single<PrintQueue> {
        // Both get() calls are resolved when the queue is first created, so the order of
        // definitions in this module does not matter.
        PrintQueue(
            store = get(),
            retryPolicy = get(),
        )
    }

    single<PrinterRegistry> {
        // Register the Bluetooth, mDNS and USB discovery strategies.
        PrinterRegistry().apply {
            installDiscovery(BluetoothDiscovery())
            installDiscovery(MdnsDiscovery())
            installDiscovery(UsbDiscovery())
        }
    }

    single<PrintingPermissions> { PrintingPermissions() }

    // Koin runs this block only when PrintingApi is first resolved, so setShared is not called
    // from here at module load.
    single<PrintingApi> {
        val api = RealPrintingApi(
            queue = get(),
            registry = get(),
        )
        // Make the Koin-managed instance the shared PrintingApi instance as well.
        PrintingApi.setShared(api)
        api
    }
}

/**
 * Registers the given [api] as the shared [PrintingApi] instance, the same
 * registration the module's [PrintingApi] definition performs once resolved.
 */
fun bootstrapPrintingApi(api: PrintingApi) {
    // If PrintingApi is later resolved from Koin, the module definition calls setShared again with
    // its own instance.
    PrintingApi.setShared(api)
}
