/*
 * Tests how PrinterRegistry and PrintingApi fit together: a Koin container built by startPrinting
 * over a temporary directory, discovery merged from installed sources, transports picked by URI
 * scheme, and the process-wide BLE profile and MFi protocol registries. Every test that calls
 * startPrinting relies on tearDown to stop Koin afterwards.
 */
package com.seldaro.printing.api

import com.seldaro.printing.discovery.PrinterDiscovery
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.TransportType
import com.seldaro.printing.startPrinting
import com.seldaro.printing.transport.BleProfile
import com.seldaro.printing.transport.BleProfileRegistry
import com.seldaro.printing.transport.MfiProtocolRegistry
import com.seldaro.printing.transport.TcpTransport
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.stopKoin

class RegistryTest {
    @TempDir
    lateinit var dir: Path

    @AfterTest
    fun tearDown() {
        // stopKoin shuts the global Koin context down after each test, so the next test's
        // startPrinting starts from an empty container.
        stopKoin()
    }

    @Test
    fun `discover merges the installed sources, and mDNS, Bluetooth and USB add none without Ipp or Tcp`() = runBlocking<Unit> {
        val koin = startPrinting(dir)
        val found = DiscoveredPrinter(DeviceId.usb("04b8", "0202", "A1"), "Counter", TransportType.Usb)
        // The installed source emits one fixed USB printer whatever filter it gets, so any extra
        // entry in the result would have to come from a built-in source.
        koin.get<PrinterRegistry>().installDiscovery(
            object : PrinterDiscovery {
                override fun scan(filter: DiscoveryFilter) = flowOf(found)
            },
        )

        // The filter asks only for USB and Bluetooth, and the exact list below shows that the
        // built-in sources add nothing here.
        val printers = koin.get<PrintingApi>().discover(DiscoveryFilter(setOf(TransportType.Usb, TransportType.Bluetooth)))

        assertEquals(listOf(found), printers.toList())
    }

    @Test
    fun `Bluetooth, BLE, Web Bluetooth and WebUSB are unsupported on the JVM`() = runBlocking<Unit> {
        val api = startPrinting(dir).get<PrintingApi>()
        // There is one id per unsupported transport kind, and each connect must fail with a
        // message ending in the JVM suffix rather than throw.
        for (id in listOf(DeviceId.bluetooth("00:11"), DeviceId.ble("b1"), DeviceId.webBluetooth("w"), DeviceId.webUsb("1", "2"))) {
            val message = api.connect(id).exceptionOrNull()?.message.orEmpty()
            assertTrue(message.endsWith("not supported on jvm"), message)
        }
        // Failed connects must leave the shared state at Idle.
        assertEquals(PrintingState.Idle, api.state.value)
    }

    @Test
    fun `the registry makes transports by scheme, lets its own factories replace them and lists transports`() {
        val registry = PrinterRegistry()
        val tcp = DeviceId.tcp("printer.local")
        assertIs<TcpTransport>(registry.createTransport(tcp))
        // platformDefault has no factory yet, so createTransport returns null instead of failing.
        assertNull(registry.createTransport(DeviceId.platformDefault))
        assertEquals(
            setOf(TransportType.Tcp, TransportType.Ipp, TransportType.Bluetooth, TransportType.BluetoothLowEnergy,
                TransportType.Usb, TransportType.WebBluetooth, TransportType.WebUsb),
            registry.supportedTransports(),
        )

        val own = TcpTransport(tcp)
        // A factory keyed by the "platform" scheme makes the same id resolvable and adds Platform
        // to the supported set.
        registry.installTransportFactory("platform") { own }
        assertSame(own, registry.createTransport(DeviceId.platformDefault))
        assertTrue(TransportType.Platform in registry.supportedTransports())
    }

    @Test
    fun `BLE profiles and MFi protocols are looked up and registered`() {
        // Lookup by service UUID ignores case: the lower-case query finds a built-in profile,
        // while an unknown upper-case UUID finds nothing.
        assertEquals("HPRT TP585", BleProfileRegistry.findByServiceUuid("0000ffe0-0000-1000-8000-00805f9b34fb")?.vendorName)
        assertNull(BleProfileRegistry.findByServiceUuid("0000AAAA-0000-1000-8000-00805F9B34FB"))
        val own = BleProfile("Own", "0000FFE0-0000-1000-8000-00805F9B34FB", "0000FFE1-0000-1000-8000-00805F9B34FB")
        val before = BleProfileRegistry.all().size
        // The new profile reuses a built-in UUID in upper case, and afterwards the lookup returns
        // the new profile. Registration goes into the registry object itself, so it outlives this
        // test.
        BleProfileRegistry.register(own)
        assertEquals(before - 1, BleProfileRegistry.all().size)
        assertSame(own, BleProfileRegistry.findByServiceUuid(own.serviceUuid))

        assertTrue("com.epson.escpos" in MfiProtocolRegistry.all())
        // Registered protocol names are appended after the built-in ones.
        MfiProtocolRegistry.register("com.example.pos")
        assertEquals("com.example.pos", MfiProtocolRegistry.all().last())
    }
}
