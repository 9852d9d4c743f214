package com.seldaro.printing.protocol.ipp

/**
 * Source of IPP request ids.
 */
interface IppCounter {
    /** The next request id. */
    fun next(): Int
}
