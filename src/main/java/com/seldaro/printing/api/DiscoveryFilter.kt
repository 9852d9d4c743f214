package com.seldaro.printing.api

import com.seldaro.printing.model.TransportType

/**
 * Which transports [PrintingApi.discover] should scan. Better to reach for one of the named
 * presets ([thermalOnly], [networkOnly], [all]) than to construct one by hand.
 */
public data class DiscoveryFilter(public val transports: Set<TransportType>) {
    public companion object {
        /**
         * Presets are built once and each getter returns the same instance, so a comparison with a
         * preset matches by identity as well as by equality.
         */
        private val All = DiscoveryFilter(TransportType.all)
        /**
         * Thermal covers raw TCP but not IPP.
         */
        private val ThermalOnly = DiscoveryFilter(
            setOf(TransportType.Bluetooth, TransportType.BluetoothLowEnergy, TransportType.Usb, TransportType.Tcp)
        )
        private val NetworkOnly = DiscoveryFilter(setOf(TransportType.Tcp, TransportType.Ipp))

        /** Scan every transport in [TransportType.all]. */
        public val all: DiscoveryFilter get() = All

        /** Classic BT, BLE, USB, and raw TCP. */
        public val thermalOnly: DiscoveryFilter get() = ThermalOnly

        /** Network printers only (raw TCP and IPP). */
        public val networkOnly: DiscoveryFilter get() = NetworkOnly
    }
}
