// Stand-in for the maker's core logging module (com.seldaro.core.log), which this repository does not
// hold: the members the printing library calls, writing each line to stderr.
package com.seldaro.core.log

object SeldaroLogger {
    fun d(tag: String, message: String) = log("D", tag, message)

    /** The message is built only when the line is written. */
    fun d(tag: String, message: () -> String) = log("D", tag, message())

    fun w(tag: String, message: String) = log("W", tag, message)

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        log("E", tag, message)
        throwable?.printStackTrace()
    }

    private fun log(level: String, tag: String, message: String) = System.err.println("$level/$tag: $message")
}
