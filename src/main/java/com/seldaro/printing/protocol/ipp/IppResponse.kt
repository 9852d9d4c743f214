package com.seldaro.printing.protocol.ipp

/**
 * An IPP response returned from a printer.
 */
data class IppResponse(
    val statusCode: Int,
    val requestId: Int,
    val attributes: Map<String, String>
) {
    /**
     * IPP status codes 0x0000–0x00FF form the successful class, including successful-ok with
     * ignored or substituted attributes.
     */
    val isSuccess: Boolean get() = statusCode < 0x0100
}
