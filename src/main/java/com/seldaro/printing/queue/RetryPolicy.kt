package com.seldaro.printing.queue

/**
 * How many times a failed job may be sent again.
 */
data class RetryPolicy(val maxRetries: Int) {
    companion object {
        /** Three retries per job. */
        val Default = RetryPolicy(maxRetries = 3)
    }
}
