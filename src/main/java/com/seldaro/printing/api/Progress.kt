/*
 * Holds bytes written so far and the total, which may be null.
 */
package com.seldaro.printing.api

public data class Progress(val bytesSent: Long, val totalBytes: Long?)
