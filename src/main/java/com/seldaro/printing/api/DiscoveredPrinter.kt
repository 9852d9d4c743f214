package com.seldaro.printing.api

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.TransportType

/**
 * A printer surfaced by discovery.
 */
public data class DiscoveredPrinter(
    val deviceId: DeviceId,
    val name: String,
    val transportType: TransportType,
    val rssi: Int? = null,
    /** Whether the (BLE) device advertises MFi support. `null` when not known/applicable. */
    val mfiSupported: Boolean? = null,
)
