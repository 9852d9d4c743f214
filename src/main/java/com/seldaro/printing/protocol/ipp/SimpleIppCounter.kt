package com.seldaro.printing.protocol.ipp

/**
 * IPP request ID counter.
 */
class SimpleIppCounter : IppCounter {
    private var count = 0
    /**
     * The count starts at 0, so the first id issued is 1. IPP request ids are positive.
     */
    override fun next(): Int = ++count
}
