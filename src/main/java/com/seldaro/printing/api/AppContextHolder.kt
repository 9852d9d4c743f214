package com.seldaro.printing.api

import com.seldaro.core.network.rest.SeldaroClientConfig

/**
 * Mutable app context read by [SeldaroTelemetryReporter].
 *
 * App code populates this from its own config before constructing
 * `PrintingApi`. If never set, [resolvedAppId] falls back to
 * `SeldaroClientConfig.appId`, so apps that configured the core once
 * don't have to wire it again here.
 */
object AppContextHolder {
    /** Seldaro org identifier. */
    var appId: String = ""

    /** Optional per-business scope for dashboard pivots. */
    var businessId: String = ""

    /**
     * Returns [appId] (or [SeldaroClientConfig.appId] if blank).
     */
    fun resolvedAppId(): String =
        appId.ifBlank { SeldaroClientConfig.appId }
}
