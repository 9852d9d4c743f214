/*
 * Wraps an optional PrinterService so UI code can print, connect and manage discovery without
 * handling suspend calls or exceptions, and reports results through two state flows. Print and
 * connect calls run on a background scope and return at once, so status and lastError change
 * later; discovery and disconnect run on the caller's thread. Every service call is null-safe, so
 * with no service assigned each action does nothing beyond logging or status updates.
 */
package com.seldaro.printing.handler

import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.printing.driver.PrinterService
import com.seldaro.printing.driver.createBluetoothPrinterService
import com.seldaro.printing.model.PrinterDevice
import com.seldaro.printing.model.PrinterStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

class PrinterHandler {
    /**
     * SupervisorJob keeps one failed print or connect from cancelling the other jobs in this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    
    /**
     * Settable so a service can be assigned later; the JVM factory returns null, leaving every
     * call a no-op until then.
     */
    var service: PrinterService? = createBluetoothPrinterService()
    private val _status = MutableStateFlow(PrinterStatus.UNKNOWN)
    val status: StateFlow<PrinterStatus> = _status.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    fun printReceipt(order: Order, businessName: String) {
        scope.launch {
            try {
                if (service == null) {
                    SeldaroLogger.w("PrinterHandler", "No printer service connected. Skipping print.")
                    return@launch
                }
                // The var is read again here, so if it became null after the check, the result
                // falls back to false.
                val success = service?.printReceipt(order, businessName) ?: false
                if (!success) {
                    _lastError.value = "Failed to print receipt. Check printer connection."
                    _status.value = PrinterStatus.ERROR
                } else {
                    // Success clears the last error but leaves status as it was, so an earlier
                    // ERROR stays until connect or disconnect runs.
                    _lastError.value = null
                }
            } catch (e: Exception) {
                // Rethrown so coroutine cancellation still ends the job instead of being reported
                // as a printer error.
                if (e is CancellationException) throw e
                SeldaroLogger.e("PrinterHandler", "Exception during printing: ${e.message}", e)
                _lastError.value = "Printer Error: ${e.message}"
                _status.value = PrinterStatus.ERROR
            }
        }
    }

    fun connect(address: String) {
        scope.launch {
            try {
                val success = service?.connect(address) ?: false
                // A null service counts as a failed connect and gives DISCONNECTED.
                _status.value = if (success) PrinterStatus.CONNECTED else PrinterStatus.DISCONNECTED
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("PrinterHandler", "connect error: ${e.message}", e)
                _status.value = PrinterStatus.ERROR
            }
        }
    }

    fun printRaw(data: ByteArray) {
        scope.launch {
            try {
                val success = service?.printRaw(data) ?: false
                if (!success) {
                    // A false result is only logged; status and lastError change only when an
                    // exception is thrown.
                    SeldaroLogger.w("PrinterHandler", "printRaw failed or no printer connected")
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("PrinterHandler", "printRaw error: ${e.message}", e)
                _lastError.value = "Printer Error: ${e.message}"
                _status.value = PrinterStatus.ERROR
            }
        }
    }

    fun discoverDevices(onFound: (PrinterDevice) -> Unit) {
        try {
            // Runs synchronously, and the service decides when and on which thread onFound is
            // called.
            service?.discoverDevices(onFound)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("PrinterHandler", "Discovery error: ${e.message}", e)
        }
    }

    fun stopDiscovery() {
        try {
            service?.stopDiscovery()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("PrinterHandler", "Stop discovery error: ${e.message}", e)
        }
    }

    fun disconnect() {
        try {
            service?.disconnect()
            // Also reached with no service, but skipped if disconnect throws, which leaves the old
            // status.
            _status.value = PrinterStatus.DISCONNECTED
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("PrinterHandler", "Disconnect error: ${e.message}", e)
        }
    }

    companion object {
        /**
         * Returns whatever instance the Koin container provides, so Koin must be started before
         * this is called.
         */
        fun shared(): PrinterHandler = KoinPlatform.getKoin().get<PrinterHandler>()
    }
}
