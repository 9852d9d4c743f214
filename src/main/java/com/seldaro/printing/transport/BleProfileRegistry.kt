/*
 * Holds a process-wide mutable list of BLE printer profiles, seeded with five entries, that
 * callers look up by service UUID or extend. register drops entries matching both service and
 * write characteristic UUIDs, ignoring case, then appends the new profile.
 */
package com.seldaro.printing.transport

/**
 * Registry of known BLE printer profiles. Profiles can be extended at runtime
 * via [register], which replaces any profile with the same service and write
 * characteristic UUIDs.
 */
object BleProfileRegistry {

    /**
     * Order matters: findByServiceUuid returns the first match, and the first two entries share
     * the FFE0 service, so an FFE0 lookup yields HPRT TP585, not Bixolon BLE.
     */
    private val profiles = mutableListOf<BleProfile>().apply {
        add(
            BleProfile(
                vendorName = "HPRT TP585",
                serviceUuid = "0000FFE0-0000-1000-8000-00805F9B34FB",
                writeCharacteristicUuid = "0000FFE1-0000-1000-8000-00805F9B34FB",
            ),
        )
        add(
            BleProfile(
                vendorName = "Bixolon BLE",
                serviceUuid = "0000FFE0-0000-1000-8000-00805F9B34FB",
                writeCharacteristicUuid = "0000FFE1-0000-1000-8000-00805F9B34FB",
            ),
        )
        add(
            BleProfile(
                vendorName = "Star Micronics BLE",
                serviceUuid = "0000B000-0000-1000-8000-00805F9B34FB",
                writeCharacteristicUuid = "0000B001-0000-1000-8000-00805F9B34FB",
                notifyCharacteristicUuid = "0000B002-0000-1000-8000-00805F9B34FB",
            ),
        )
        add(
            BleProfile(
                vendorName = "Nordic UART (generic)",
                serviceUuid = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
                writeCharacteristicUuid = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E",
                notifyCharacteristicUuid = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E",
            ),
        )
        add(
            BleProfile(
                vendorName = "Generic FFF0",
                serviceUuid = "0000FFF0-0000-1000-8000-00805F9B34FB",
                writeCharacteristicUuid = "0000FFF2-0000-1000-8000-00805F9B34FB",
            ),
        )
    }

    /**
     * Returns a copy, so callers cannot change the registry and later register calls leave an
     * already returned list unchanged.
     */
    fun all(): List<BleProfile> = profiles.toList()

    fun findByServiceUuid(serviceUuid: String): BleProfile? =
        profiles.firstOrNull { it.serviceUuid.equals(serviceUuid, ignoreCase = true) }

    /**
     * Example: registering service FFE0 with write FFE1 removes both the HPRT and Bixolon entries
     * and appends the new one, which becomes the FFE0 match.
     */
    fun register(profile: BleProfile) {
        profiles.removeAll {
            it.serviceUuid.equals(profile.serviceUuid, ignoreCase = true) &&
                it.writeCharacteristicUuid.equals(profile.writeCharacteristicUuid, ignoreCase = true)
        }
        profiles.add(profile)
    }
}
