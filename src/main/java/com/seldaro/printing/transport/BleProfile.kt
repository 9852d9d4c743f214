package com.seldaro.printing.transport

/**
 * A single known BLE printer profile.
 */
data class BleProfile(
    val vendorName: String,
    val serviceUuid: String,
    val writeCharacteristicUuid: String,
    val notifyCharacteristicUuid: String? = null,
    val requiresWriteWithResponse: Boolean = false,
)
