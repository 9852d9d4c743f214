/*
 * Maps device-id schemes to transport factories and keeps a list of discovery sources.
 * createTransport picks a factory by the scheme of a DeviceId. discover merges every installed
 * source through a DiscoveryAggregator built on each call. supportedTransports derives its types
 * from the same scheme keys, so installing a factory under a known scheme also changes what it
 * reports.
 */
package com.seldaro.printing.api

import com.seldaro.printing.discovery.DiscoveryAggregator
import com.seldaro.printing.discovery.PrinterDiscovery
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.TransportType
import com.seldaro.printing.transport.BluetoothTransport
import com.seldaro.printing.transport.IppTransport
import com.seldaro.printing.transport.PrinterTransport
import com.seldaro.printing.transport.TcpTransport
import com.seldaro.printing.transport.UsbTransport
import com.seldaro.printing.transport.WebBluetoothTransport
import com.seldaro.printing.transport.WebUsbTransport
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Registry that wires transports and discovery sources into the API.
 */
public class PrinterRegistry {
    /**
     * A later install under an existing scheme replaces the earlier factory, so callers can
     * override the built-ins registered in init.
     */
    private val transportFactories = mutableMapOf<String, (DeviceId) -> PrinterTransport>()
    private val discoveries = mutableListOf<PrinterDiscovery>()

    init {
        // Built-in transports, keyed by device-id scheme.
        installTransportFactory("tcp") { id -> TcpTransport(id) }
        // The three IPP schemes build the same IppTransport and differ only in the DeviceId passed
        // through.
        installTransportFactory("ipp") { id -> IppTransport(id) }
        installTransportFactory("ipps") { id -> IppTransport(id) }
        installTransportFactory("ipp-tcp") { id -> IppTransport(id) }
        installTransportFactory("bt") { id -> BluetoothTransport(id) }
        // Both schemes build BluetoothTransport, yet supportedTransports reports them as Bluetooth
        // and BluetoothLowEnergy.
        installTransportFactory("ble") { id -> BluetoothTransport(id) }
        installTransportFactory("usb") { id -> UsbTransport(id) }
        installTransportFactory("web-bt") { id -> WebBluetoothTransport(id) }
        installTransportFactory("web-usb") { id -> WebUsbTransport(id) }
    }

    /** Register a transport factory for a device-id scheme, e.g. "tcp", "bt", "usb". */
    public fun installTransportFactory(scheme: String, factory: (DeviceId) -> PrinterTransport) {
        transportFactories[scheme] = factory
    }

    /** Register a discovery source. */
    public fun installDiscovery(source: PrinterDiscovery) {
        // Sources are not de-duplicated, so installing the same source twice passes it to the
        // aggregator twice.
        discoveries += source
    }

    /** Resolve a concrete transport for a discovered printer. */
    public fun createTransport(deviceId: DeviceId): PrinterTransport? {
        // An unregistered scheme returns null instead of throwing. For example, "cups" yields null
        // unless a caller installed a factory for it.
        return transportFactories[deviceId.scheme]?.invoke(deviceId)
    }

    /** All registered discovery sources, merged. */
    public fun discover(filter: DiscoveryFilter): Flow<DiscoveredPrinter> =
        if (discoveries.isEmpty()) emptyFlow() else DiscoveryAggregator(discoveries).discover(filter)

    /** Transports installed on this host. */
    public fun supportedTransports(): Set<TransportType> = buildSet {
        for (scheme in transportFactories.keys) {
            // Schemes with no branch add nothing. The three IPP schemes collapse into one Ipp
            // entry because the result is a set.
            when (scheme) {
                "bt" -> add(TransportType.Bluetooth)
                "ble" -> add(TransportType.BluetoothLowEnergy)
                "web-bt" -> add(TransportType.WebBluetooth)
                "usb" -> add(TransportType.Usb)
                "web-usb" -> add(TransportType.WebUsb)
                "ipp", "ipps", "ipp-tcp" -> add(TransportType.Ipp)
                "cups" -> add(TransportType.Cups)
                "tcp" -> add(TransportType.Tcp)
                "platform" -> add(TransportType.Platform)
            }
        }
    }
}
