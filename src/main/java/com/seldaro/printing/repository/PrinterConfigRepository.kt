/*
 * Stores one PrinterConfig per business as JSON text in UserDefaults, keyed by a fixed prefix plus
 * the business id. getConfig decodes it back, and deleteConfig writes an empty string, which
 * getConfig treats as no config.
 */
package com.seldaro.printing.repository

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.printing.model.PrinterConfig
import com.seldaro.storage.store.UserDefaults
import kotlinx.serialization.json.Json

/**
 * PrinterConfig storage using UserDefaults, keyed per business.
 * An empty stored value means no config.
 */
class PrinterConfigRepository {

    /**
     * ignoreUnknownKeys lets stored JSON with fields PrinterConfig lacks still decode;
     * encodeDefaults also writes fields left at their defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val keyPrefix = "printer_config_"

    companion object {
        fun shared(): PrinterConfigRepository = SeldaroKoin.get<PrinterConfigRepository>()
    }

    fun saveConfig(businessId: String, config: PrinterConfig) {
        try {
            val serialized = json.encodeToString(PrinterConfig.serializer(), config)
            UserDefaults.shared().store(keyPrefix + businessId, serialized)
        } catch (e: Exception) {
            SeldaroLogger.e("PrinterConfigRepo", "Save failed: ${e.message}")
            throw e
        }
    }

    fun getConfig(businessId: String): PrinterConfig? = try {
        val stored = UserDefaults.shared().retrieve(keyPrefix + businessId)
        // A decode failure is caught below and returns null, so corrupt data reads the same as no
        // config.
        if (stored.isNotEmpty()) json.decodeFromString(PrinterConfig.serializer(), stored) else null
    } catch (e: Exception) {
        SeldaroLogger.e("PrinterConfigRepo", "Load failed: ${e.message}")
        null
    }

    fun deleteConfig(businessId: String) {
        UserDefaults.shared().store(keyPrefix + businessId, "")
    }
}
