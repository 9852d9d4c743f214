package com.seldaro.printing.transport

import com.seldaro.printing.model.PrintResult

/**
 * Cross-platform "send this HTML to whatever the system print service knows about" facade.
 *
 * The API surface is intentionally small (`isSupported` + `printHtml`).
 */
public interface PlatformPrintService {
    /**
     * Whether this host has a usable system print pipeline.
     */
    public fun isSupported(): Boolean

    /**
     * Hand [htmlContent] to the platform's print pipeline.
     *
     * @param htmlContent A complete `<html>…</html>` document.
     * @param jobName A user-visible label (shown in the system print queue / dialog).
     * @return The outcome of handing the job to the platform.
     */
    public suspend fun printHtml(htmlContent: String, jobName: String): PrintResult
}
