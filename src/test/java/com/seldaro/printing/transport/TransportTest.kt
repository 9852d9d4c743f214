/*
 * Drives the JVM transports end to end: TcpTransport against a LoopbackPrinter on a local socket,
 * UsbTransport pointed by system properties at a device id and an output file, and the URI parsers
 * for USB, Web Bluetooth and WebUSB. Each transport goes through open, write, an optional read,
 * then close, and a failed open returns a failure Result.
 */
package com.seldaro.printing.transport

import com.seldaro.printing.LoopbackPrinter
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.waitUntil
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import kotlin.io.path.readBytes
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class TransportTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `raw TCP opens, writes, reads the printer's status and closes`() = runBlocking<Unit> {
        LoopbackPrinter().use { printer ->
            val transport = TcpTransport(printer.deviceId)
            transport.open().getOrThrow()
            assertEquals(TransportState.Connected, transport.state.value)

            transport.write("hello".encodeToByteArray()).getOrThrow()
            transport.write(byteArrayOf(0x10, 0x04, 0x04)).getOrThrow()
            // The three-byte status query written above makes the loopback printer answer with one
            // byte.
            assertContentEquals(byteArrayOf(0x12), transport.read(4, 2_000).getOrThrow())
            // The printer reads on its own side, so the test polls until all 5 + 3 = 8 bytes have
            // arrived.
            waitUntil { printer.received().size == 8 }

            transport.close()
            assertEquals(TransportState.Disconnected, transport.state.value)
            // After close, writes fail instead of reopening the connection.
            assertTrue(transport.write(byteArrayOf(1)).isFailure)
        }
    }

    @Test
    fun `raw TCP fails cleanly on a malformed id or a closed port`() = runBlocking<Unit> {
        // A tcp URI with no port is rejected at open.
        assertTrue(TcpTransport(DeviceId("tcp://printer")).open().isFailure)
        // Binding port 0 takes a free port, and use closes the socket again, so nothing is
        // listening there when open connects.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val closed = TcpTransport(DeviceId.tcp(InetAddress.getLoopbackAddress().hostAddress, port))
        assertTrue(closed.open().isFailure)
        assertIs<TransportState.Errored>(closed.state.value)
        // A non-tcp id is rejected when the transport is constructed, not at open.
        assertFailsWith<IllegalArgumentException> { TcpTransport(DeviceId.ipp("printer")) }
    }

    @Test
    fun `USB opens the attached device, bulk-writes to it and closes, and fails cleanly otherwise`() = runBlocking<Unit> {
        val output = dir.resolve("usb.bin")
        // These JVM-wide properties name the attached device and the file that receives bulk
        // writes. They are cleared in finally so that later tests do not inherit them.
        System.setProperty("usb.standin.device", "04b8:0e28")
        System.setProperty("usb.standin.output", output.toString())
        try {
            val transport = UsbTransport(DeviceId("usb://04b8:0e28"))
            transport.open().getOrThrow()
            transport.write("receipt".encodeToByteArray()).getOrThrow()
            transport.close()
            // Everything written has reached the output file by the time close returns.
            assertEquals("receipt", output.readBytes().decodeToString())
            assertEquals(TransportState.Disconnected, transport.state.value)

            // A well-formed id for a device that is not attached fails at open.
            val absent = UsbTransport(DeviceId.usb("04b8", "0202", "S1")).open()
            assertTrue(absent.exceptionOrNull()!!.message!!.contains("device not found"))
            val malformed = UsbTransport(DeviceId("usb://printer")).open()
            assertTrue(malformed.exceptionOrNull()!!.message!!.contains("expected usb://VID:PID[:SERIAL]"))
        } finally {
            System.clearProperty("usb.standin.device")
            System.clearProperty("usb.standin.output")
        }
    }

    @Test
    fun `USB, Web Bluetooth and WebUSB URIs are parsed`() {
        // Vendor and product ids are parsed as hex, and the serial is optional, null when absent.
        assertEquals(ParsedUsbUri(0x04b8, 0x0202, "S1"), parseUsbUri("usb://04b8:0202:S1"))
        assertEquals(ParsedUsbUri(0x04b8, 0x0202, null), parseUsbUri("usb://04b8:0202"))
        // A missing product id, non-hex digits or another scheme each give null.
        assertNull(parseUsbUri("usb://04b8"))
        assertNull(parseUsbUri("usb://zz:0202"))
        assertNull(parseUsbUri("tcp://04b8:0202"))
        // Everything after the first colon, further colons included, becomes the second field.
        assertEquals(ParsedWebBtUri("printer", "ffe0:extra"), parseWebBtUri("web-bt://printer:ffe0:extra"))
        assertNull(parseWebBtUri("web-bt://printer"))
        assertEquals(ParsedWebUsbUri(0x04b8, 0x0202), parseWebUsbUri("web-usb://04b8:0202"))
        assertNull(parseWebUsbUri("web-usb://04b8:xyz"))
    }
}
