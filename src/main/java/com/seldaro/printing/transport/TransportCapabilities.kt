/*
 * Describes what a transport supports: readback, streaming and an optional payload limit.
 */
package com.seldaro.printing.transport

public data class TransportCapabilities(
    val supportsReadback: Boolean,
    val supportsStreaming: Boolean,
    val maxPayloadBytes: Int? = null,
)
