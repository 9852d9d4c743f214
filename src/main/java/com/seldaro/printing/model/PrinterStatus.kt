/*
 * Lists observed printer states; with no @SerialName, each constant serializes under its exact
 * uppercase name, such as "OUT_OF_PAPER".
 */
package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/**
 * Observed printer connectivity / state.
 */
@Serializable
enum class PrinterStatus {
    CONNECTED,
    DISCONNECTED,
    ERROR,
    OUT_OF_PAPER,
    BUSY,
    UNKNOWN,
    LOW_PAPER,
    COVER_OPEN,
    PAPER_JAM,
}
