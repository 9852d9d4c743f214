package com.seldaro.printing.driver

import com.seldaro.core.feature.order.model.Order
import com.seldaro.printing.model.PrinterDevice
import com.seldaro.printing.model.PrinterStatus

/**
 * KMP-compliant printer service interface.
 * Platform-specific implementations provide actual hardware access.
 */
interface PrinterService {
    /**
     * Scans for printer devices.
     */
    fun discoverDevices(onFound: (PrinterDevice) -> Unit)

    /**
     * Stops scanning for printer devices.
     */
    fun stopDiscovery()

    /**
     * Connects to a printer device.
     */
    fun connect(address: String): Boolean

    /**
     * Disconnects from the connected printer.
     */
    fun disconnect()

    /**
     * Prints a customer receipt.
     */
    suspend fun printReceipt(order: Order, businessName: String): Boolean

    /**
     * Prints a Kitchen Order Ticket (KOT).
     */
    suspend fun printKOT(order: Order, tableName: String): Boolean

    /**
     * Prints raw bytes directly to the printer.
     */
    suspend fun printRaw(data: ByteArray): Boolean

    /**
     * Checks the current status of the printer.
     */
    fun checkStatus(): PrinterStatus
}
