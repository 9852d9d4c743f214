/*
 * USB discovery source that never finds a printer: each scan returns an empty flow, whatever the
 * filter asks for.
 */
package com.seldaro.printing.discovery

import com.seldaro.printing.api.DiscoveredPrinter
import com.seldaro.printing.api.DiscoveryFilter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class UsbDiscovery : PrinterDiscovery {
    override fun scan(filter: DiscoveryFilter): Flow<DiscoveredPrinter> = emptyFlow()
}
