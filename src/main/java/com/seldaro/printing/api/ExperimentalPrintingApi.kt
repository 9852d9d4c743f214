package com.seldaro.printing.api

/**
 * Marks printing API whose shape may still change; callers opt in to use it.
 */
@RequiresOptIn(message = "This printing API is experimental and may change.")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
public annotation class ExperimentalPrintingApi
