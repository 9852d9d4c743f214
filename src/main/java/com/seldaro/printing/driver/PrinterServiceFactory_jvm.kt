package com.seldaro.printing.driver

/**
 * Default platform-specific service creation.
 */
fun createBluetoothPrinterService(): PrinterService? = null
