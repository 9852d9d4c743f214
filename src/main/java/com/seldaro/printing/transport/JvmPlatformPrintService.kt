/*
 * Writes the HTML to a temporary file and asks java.awt.Desktop to open it with the default
 * browser, mapping the outcome to a PrintResult; isSupported repeats the same Desktop check.
 */
package com.seldaro.printing.transport

import com.seldaro.printing.model.PrintResult
import java.awt.Desktop
import java.io.File
import java.util.concurrent.CancellationException

class JvmPlatformPrintService : PlatformPrintService {
    override suspend fun printHtml(htmlContent: String, jobName: String): PrintResult {
        return try {
            // Create a temporary file
            val tempFile = File.createTempFile("print_$jobName", ".html")
            tempFile.writeText(htmlContent)
            // The file is removed only when the JVM exits, so it stays readable while the browser
            // loads it.
            tempFile.deleteOnExit()

            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(tempFile.toURI())
                PrintResult.SUCCESS
            } else {
                PrintResult.NOT_SUPPORTED
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as PrintResult.ERROR.
            throw e
        } catch (e: Exception) {
            PrintResult.ERROR
        }
    }

    override fun isSupported(): Boolean {
        return Desktop.isDesktopSupported()
    }
}
