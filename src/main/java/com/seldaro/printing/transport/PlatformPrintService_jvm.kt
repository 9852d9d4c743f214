package com.seldaro.printing.transport

/** JVM (Desktop) actual. */
public fun createPlatformPrintService(): PlatformPrintService = JvmPlatformPrintService()
