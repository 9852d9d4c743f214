package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/**
 * Wire protocol/format a printer speaks.
 */
@Serializable
enum class ProtocolType {
    /**
     * Serialized by constant name, so existing encoded values depend on these spellings.
     */
    EscPos,
    Zpl,
    Ipp,
    Html,
    Raster,
}
