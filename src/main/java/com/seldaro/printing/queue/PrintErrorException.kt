package com.seldaro.printing.queue

import com.seldaro.printing.model.PrintError

/**
 * Carries a [PrintError] through `Result.failure`; its message is the error's.
 */
class PrintErrorException(val error: PrintError) : Exception(error.message)

/** Wraps this error in a [PrintErrorException]. */
fun PrintError.toThrowable(): Throwable = PrintErrorException(this)
