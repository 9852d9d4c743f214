package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/**
 * Lifecycle of a [PrintJob]: Pending → Submitted → InFlight → Confirmed, or Failed / Cancelled.
 */
@Serializable
enum class PrintJobState {
    Pending,
    Submitted,
    InFlight,
    Confirmed,
    Failed,
    Cancelled,
}
