package com.seldaro.printing.discovery

import com.seldaro.printing.api.DiscoveredPrinter
import com.seldaro.printing.api.DiscoveryFilter
import kotlinx.coroutines.flow.Flow

/** Platform discovery sources stream devices matching filter. */
interface PrinterDiscovery {
    /**
     * Each call starts a fresh scan, and results stream as they are found.
     */
    fun scan(filter: DiscoveryFilter): Flow<DiscoveredPrinter>
}
