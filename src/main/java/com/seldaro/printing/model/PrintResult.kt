package com.seldaro.printing.model

/**
 * Outcome of handing a document to the platform's print service.
 */
enum class PrintResult {
    SUCCESS,
    NOT_SUPPORTED,
    ERROR,
}
