package com.seldaro.printing.transport

/** JVM (Desktop) actual. */
public actual fun createPlatformPrintService(): PlatformPrintService = JvmPlatformPrintService()
