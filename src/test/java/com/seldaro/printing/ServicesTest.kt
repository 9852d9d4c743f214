/*
 * Tests the JVM-side services apart from the print queue: the headless platform print service,
 * per-business printer configuration, PrinterHandler delegating to an app-supplied PrinterService,
 * the permission stubs and DeviceId parsing. Most tests call startPrinting with a fresh temporary
 * directory, so Koin and the UserDefaults file start empty, and tearDown stops Koin so the next
 * test can start it again.
 */
package com.seldaro.printing

import com.seldaro.core.feature.order.model.Order
import com.seldaro.printing.driver.PrinterService
import com.seldaro.printing.handler.PrinterHandler
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintResult
import com.seldaro.printing.model.PrinterConfig
import com.seldaro.printing.model.PrinterConnectionType
import com.seldaro.printing.model.PrinterDevice
import com.seldaro.printing.model.PrinterRole
import com.seldaro.printing.model.PrinterStatus
import com.seldaro.printing.model.TransportType
import com.seldaro.printing.permission.PrintingPermissionStatus
import com.seldaro.printing.permission.PrintingPermissionType
import com.seldaro.printing.permission.PrintingPermissions
import com.seldaro.printing.repository.PrinterConfigRepository
import com.seldaro.printing.transport.PlatformPrintService
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.stopKoin

class ServicesTest {
    /**
     * JUnit injects a new directory for each test; startPrinting points the UserDefaults file
     * inside it, so a configuration saved by one test is not read by another.
     */
    @TempDir
    lateinit var dir: Path

    @AfterTest
    fun tearDown() {
        // Koin refuses a second startKoin while a context is running, so every test that calls
        // startPrinting depends on this stop.
        stopKoin()
    }

    /**
     * Suspends until the flow holds value; a StateFlow hands its current value to a new collector
     * first, so a state already reached passes at once, and after 5 seconds the test fails with a
     * timeout.
     */
    private suspend fun <T> StateFlow<T>.becomes(value: T) = withTimeout(5_000) { first { it == value } }

    @Test
    fun `system printing of HTML is not supported without a desktop`() = runBlocking<Unit> {
        // Set before the service is resolved, so it sees a headless JVM; System properties last
        // for the whole JVM, so later tests in the same run also see it.
        System.setProperty("java.awt.headless", "true")
        val service = startPrinting(dir).get<PlatformPrintService>()
        assertFalse(service.isSupported())
        // The unsupported case comes back as a result value rather than an exception.
        assertEquals(PrintResult.NOT_SUPPORTED, service.printHtml("<html></html>", "receipt"))
    }

    @Test
    fun `printer configuration is saved, read and deleted per business`() {
        startPrinting(dir)
        val config = PrinterConfig(mapOf(PrinterRole.Receipt to PrinterDevice("Front", "tcp://front:9100", PrinterConnectionType.NETWORK)))

        PrinterConfigRepository.shared().saveConfig("cafe", config)

        assertEquals(config, PrinterConfigRepository.shared().getConfig("cafe"))
        // A business that never saved a configuration reads as null, not as an empty
        // PrinterConfig.
        assertNull(PrinterConfigRepository.shared().getConfig("bakery"))
        PrinterConfigRepository.shared().deleteConfig("cafe")
        assertNull(PrinterConfigRepository.shared().getConfig("cafe"))
    }

    @Test
    fun `PrinterHandler drives the app's PrinterService, and does nothing without one`() = runBlocking<Unit> {
        startPrinting(dir)
        val handler = PrinterHandler.shared()
        handler.connect("00:11:22")
        // With no PrinterService assigned, connect leaves the handler disconnected.
        handler.status.becomes(PrinterStatus.DISCONNECTED)

        val raw = mutableListOf<ByteArray>()
        var receiptPrints = false
        var discovering = false
        // receiptPrints is read on each call, so the test can make the same fake fail the first
        // receipt and succeed on the second.
        handler.service = object : PrinterService {
            override fun discoverDevices(onFound: (PrinterDevice) -> Unit) { discovering = true; onFound(PrinterDevice("Bar")) }
            override fun stopDiscovery() { discovering = false }
            override fun connect(address: String) = address == "00:11:22"
            override fun disconnect() {}
            override suspend fun printReceipt(order: Order, businessName: String) = receiptPrints
            override suspend fun printKOT(order: Order, tableName: String) = true
            override suspend fun printRaw(data: ByteArray) = raw.add(data)
            override fun checkStatus() = PrinterStatus.CONNECTED
        }
        handler.connect("00:11:22")
        handler.status.becomes(PrinterStatus.CONNECTED)
        handler.printReceipt(Order(), "Chai Point")
        // A printReceipt that returns false puts the handler in ERROR and sets the message checked
        // below.
        handler.status.becomes(PrinterStatus.ERROR)
        assertEquals("Failed to print receipt. Check printer connection.", handler.lastError.value)
        receiptPrints = true
        handler.printReceipt(Order(), "Chai Point")
        // A later successful print clears lastError back to null.
        handler.lastError.becomes(null)

        handler.printRaw(bytes(1, 2))
        val found = mutableListOf<PrinterDevice>()
        handler.discoverDevices { found += it }
        // discovering is still true here because stopDiscovery has not been called yet.
        assertEquals(listOf(PrinterDevice("Bar")) to true, found to discovering)
        handler.stopDiscovery()
        handler.disconnect()
        assertEquals(PrinterStatus.DISCONNECTED to false, handler.status.value to discovering)
        // Waits instead of checking at once, so the test does not depend on printRaw having
        // reached the service by the time it returns.
        waitUntil { raw.isNotEmpty() }
        assertContentEquals(bytes(1, 2), raw.single())
    }

    @Test
    fun `permissions are granted on the JVM`() = runBlocking<Unit> {
        startPrinting(dir)
        val permissions = PrintingPermissions.shared()
        assertEquals(PrintingPermissionStatus.Granted, permissions.check(PrintingPermissionType.BluetoothScan))
        assertEquals(PrintingPermissionStatus.Granted, permissions.request(PrintingPermissionType.LocalNetwork))
    }

    @Test
    fun `device ids parse, are built by the factories and name their transport`() {
        // A string without a scheme is rejected by parse.
        assertFailsWith<IllegalArgumentException> { DeviceId.parse("printer") }
        val ids = listOf(
            DeviceId.bluetooth("00:11"), DeviceId.ble("b1"), DeviceId.webBluetooth("w1"), DeviceId.usb("04b8", "0202", "S1"),
            DeviceId.webUsb("04b8", "0202"), DeviceId.tcp("bar"), DeviceId.ipp("bar"), DeviceId("ipps://bar"),
            DeviceId.ippTcp("bar"), DeviceId.cups("front"), DeviceId.platformDefault,
        )
        // Entries line up index by index with ids above: tcp adds port 9100 and ippTcp adds 631,
        // while ipp and ipps keep the bare host.
        assertEquals(
            listOf("bt://00:11", "ble://b1", "web-bt://w1", "usb://04b8:0202:S1", "web-usb://04b8:0202", "tcp://bar:9100",
                "ipp://bar", "ipps://bar", "ipp-tcp://bar:631", "cups://front", "platform://default"),
            ids.map { it.uri },
        )
        // ipp, ipps and ipp-tcp all map to the same Ipp transport.
        assertEquals(
            listOf(TransportType.Bluetooth, TransportType.BluetoothLowEnergy, TransportType.WebBluetooth, TransportType.Usb,
                TransportType.WebUsb, TransportType.Tcp, TransportType.Ipp, TransportType.Ipp, TransportType.Ipp,
                TransportType.Cups, TransportType.Platform),
            ids.map { it.transportType },
        )
        assertEquals("04b8:0202:S1", DeviceId.parse("usb://04b8:0202:S1").identifier)
        // parse accepts the unknown fax scheme; the failure only comes when transportType is read.
        assertFailsWith<IllegalStateException> { DeviceId.parse("fax://bar").transportType }
    }
}
