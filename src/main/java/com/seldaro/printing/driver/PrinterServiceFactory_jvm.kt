package com.seldaro.printing.driver

/**
 * Default platform-specific service creation.
 */
actual fun createBluetoothPrinterService(): PrinterService? = null
