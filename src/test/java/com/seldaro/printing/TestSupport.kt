package com.seldaro.printing

import com.seldaro.printing.api.AppContextHolder
import com.seldaro.printing.di.printingModule
import com.seldaro.printing.model.DeviceId
import com.seldaro.storage.store.UserDefaults
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.core.context.startKoin

/** Starts Koin with [printingModule], its UserDefaults in [dir], for the tenant app / business. */
fun startPrinting(dir: Path): Koin {
    System.setProperty(UserDefaults.FILE_PROPERTY, dir.resolve("user-defaults.properties").toString())
    AppContextHolder.appId = "app"
    AppContextHolder.businessId = "business"
    return startKoin { modules(printingModule) }.koin
}

/** The bytes of [values], each taken as an unsigned byte. */
fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

/** Polls [condition] for up to five seconds. */
suspend fun waitUntil(condition: () -> Boolean) = withTimeout(5_000) {
    while (!condition()) delay(20)
}

/** A raw TCP printer on loopback: keeps what it receives and, if [answersStatus], answers DLE EOT n with 0x12. */
class LoopbackPrinter(private val answersStatus: Boolean = true) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val bytes = ByteArrayOutputStream()
    val deviceId = DeviceId.tcp(server.inetAddress.hostAddress, server.localPort)

    init {
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val socket = server.accept()
                    thread(isDaemon = true) {
                        runCatching {
                            socket.use {
                                val buf = ByteArray(4096)
                                while (true) {
                                    val n = it.getInputStream().read(buf)
                                    if (n < 0) break
                                    synchronized(bytes) { bytes.write(buf, 0, n) }
                                    val query = (0 until n - 1).any { i -> buf[i] == 0x10.toByte() && buf[i + 1] == 0x04.toByte() }
                                    if (answersStatus && query) it.getOutputStream().write(0x12)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun received(): ByteArray = synchronized(bytes) { bytes.toByteArray() }

    override fun close() = server.close()
}
