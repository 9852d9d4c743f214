/*
 * Broadcasts printing telemetry events to whoever is collecting at the moment; with no replay,
 * later subscribers miss earlier events.
 */
package com.seldaro.printing.telemetry

import com.seldaro.printing.api.PrintingTelemetry
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Telemetry bus for printing events. Slow subscribers drop old events rather
 * than backpressure the emitter.
 */
class PrintingTelemetryBus {
    private val _events = MutableSharedFlow<PrintingTelemetry>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<PrintingTelemetry> = _events.asSharedFlow()

    suspend fun emit(event: PrintingTelemetry) {
        _events.emit(event)
    }

    /**
     * Never suspends; with DROP_OLDEST it returns true even when full, evicting the oldest of the
     * 64 buffered events.
     */
    fun tryEmit(event: PrintingTelemetry): Boolean = _events.tryEmit(event)
}
