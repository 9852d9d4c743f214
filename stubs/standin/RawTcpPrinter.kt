// Stand-in for a raw TCP (port 9100) ESC/POS printer, a device this machine lacks.
// Usage: RawTcpPrinterKt PORT FILE. Listens on loopback, appends every byte it receives to FILE and
// answers each real-time status request DLE EOT n with one status byte: 0x12, online with paper.
package standin

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

private const val DLE = 0x10
private const val EOT = 0x04
private const val STATUS_ONLINE = 0x12

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 9100
    val output = File(args.getOrNull(1) ?: "raw-printer.bin")
    val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    System.err.println("raw printer stand-in on ${server.localSocketAddress}, writing to $output")
    while (true) {
        val client = server.accept()
        thread { serve(client, output) }
    }
}

private fun serve(client: Socket, output: File) = client.use {
    val input = it.getInputStream()
    val reply = it.getOutputStream()
    val buffer = ByteArray(4096)
    // Bytes matched so far of DLE EOT n: 0 none, 1 DLE, 2 DLE EOT. A request may span two reads.
    var matched = 0
    while (true) {
        val n = input.read(buffer)
        if (n < 0) break
        synchronized(output) { output.appendBytes(buffer.copyOf(n)) }
        for (i in 0 until n) {
            val b = buffer[i].toInt() and 0xFF
            matched = when {
                matched == 2 -> { reply.write(STATUS_ONLINE); reply.flush(); 0 }
                b == DLE -> 1
                matched == 1 && b == EOT -> 2
                else -> 0
            }
        }
    }
}
