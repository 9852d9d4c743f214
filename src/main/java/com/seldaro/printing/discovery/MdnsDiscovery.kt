package com.seldaro.printing.discovery

import com.seldaro.printing.api.DiscoveredPrinter
import com.seldaro.printing.api.DiscoveryFilter
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.TransportType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.merge

/**
 * mDNS discovery. Reflectively bridges to JmDNS; absent JmDNS → degrades to no-op.
 */
class MdnsDiscovery : PrinterDiscovery {
    override fun scan(filter: DiscoveryFilter): Flow<DiscoveredPrinter> {
        // Asking for either Ipp or Tcp enables all four service types. The filter is not consulted
        // again.
        val wantsNetwork = filter.transports.any { it == TransportType.Ipp || it == TransportType.Tcp }
        if (!wantsNetwork) return emptyFlow()
        val bridge = JmDnsBridge.tryCreate() ?: return emptyFlow()

        val serviceTypes = listOf(
            ServiceType("_ipp._tcp.local.", TransportType.Ipp, "ipp"),
            ServiceType("_ipps._tcp.local.", TransportType.Ipp, "ipps"),
            ServiceType("_pdl-datastream._tcp.local.", TransportType.Tcp, "tcp"),
            ServiceType("_printer._tcp.local.", TransportType.Tcp, "tcp"),
        )
        val flows = serviceTypes.map { service ->
            callbackFlow<DiscoveredPrinter> {
                val proxy = bridge.installListener(service.dnsName) { name, host, port ->
                    val uri = "${service.scheme}://$host:$port"
                    // trySend does not suspend inside the JmDNS callback. A result is lost if the
                    // channel is closed or full.
                    trySend(
                        DiscoveredPrinter(
                            deviceId = DeviceId(uri),
                            name = name,
                            transportType = service.transport,
                        ),
                    )
                }
                // Keeps the listener alive until the collector stops. Errors during removal are
                // ignored.
                awaitClose { runCatching { bridge.removeListener(service.dnsName, proxy) } }
            }
        }
        // Moves listener installation and removal onto the IO dispatcher.
        return flows.merge().flowOn(Dispatchers.IO)
    }

    private data class ServiceType(val dnsName: String, val transport: TransportType, val scheme: String)
}
