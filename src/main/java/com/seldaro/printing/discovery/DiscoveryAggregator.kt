/*
 * Offers one discovery call over many sources: each source is scanned with the same filter, and
 * their printers interleave in arrival order.
 */
package com.seldaro.printing.discovery

import com.seldaro.printing.api.DiscoveredPrinter
import com.seldaro.printing.api.DiscoveryFilter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge

/** Merges the scans of all discovery sources into one flow. */
class DiscoveryAggregator(private val sources: List<PrinterDiscovery>) {
    fun discover(filter: DiscoveryFilter): Flow<DiscoveredPrinter> {
        if (sources.isEmpty()) return flowOf()
        // scan runs for every source right away, so MdnsDiscovery sets up its JmDNS bridge before
        // anyone collects the merged flow.
        return sources.map { it.scan(filter) }.merge()
    }
}
