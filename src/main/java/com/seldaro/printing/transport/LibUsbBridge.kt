/*
 * Lets the printing transport drive a USB printer through usb4java's static LibUsb calls, found by
 * reflection. tryCreate builds a libusb context and looks up the needed methods, openDevice opens
 * and claims a device, bulkWrite pushes bytes, and cleanup tears everything down. Calls must run
 * in that order: bulkWrite throws until openDevice has stored a handle, and cleanup clears it
 * again.
 */
package com.seldaro.printing.transport

import com.seldaro.core.log.SeldaroLogger
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.util.concurrent.CancellationException

/**
 * Reflection-based bridge to `org.usb4java.LibUsb`. All usb4java access goes through
 * reflection, so a missing usb4java or missing native libusb shows up as [tryCreate]
 * returning null instead of a `NoClassDefFoundError` at load time.
 */
internal class LibUsbBridge private constructor(
    private val libUsbClass: Class<*>,
    private val ctx: Any,
    private var handle: Any? = null,
    private var endpointAddress: Byte = 0,
    private var interfaceNumber: Int = 0,
    private val bulkTransfer: Method,
    private val releaseInterface: Method,
    private val close: Method,
    private val exit: Method,
) {
    fun openDevice(vendorId: Int, productId: Int, serial: String?) {
        // getMethod needs exact parameter types, so the context type is taken from the runtime
        // class of ctx, the Context built in tryCreate.
        val openDevWithVidPid = libUsbClass.getMethod(
            "openDeviceWithVidPid",
            ctx.javaClass.let { if (it == Unit::class.java) Any::class.java else it },
            Short::class.java,
            Short::class.java,
        )
        // The receiver is null because the method is static. toShort keeps only the low 16 bits,
        // and a null result means no device matched; for example, vendor 1208 shows as "4b8" in
        // the message.
        val h = openDevWithVidPid.invoke(null, ctx, vendorId.toShort(), productId.toShort())
            ?: throw IllegalStateException("device not found: vid=${vendorId.toString(16)} pid=${productId.toString(16)}")

        // Serial-number filtering is not applied; the first device matching VID/PID is used.
        if (serial != null) {
            SeldaroLogger.d("UsbTransport.jvm", "serial filter '$serial' requested; matched first VID/PID device")
        }
        // Claim the default interface.
        val claim = libUsbClass.getMethod("claimInterface", h.javaClass, Int::class.java)
        // A negative return code is a libusb error.
        val rc = claim.invoke(null, h, 0) as Int
        if (rc < 0) throw IllegalStateException("claimInterface failed rc=$rc")

        // The handle is stored only after the claim succeeds, so a failed claim leaves the bridge
        // unopened.
        handle = h
        interfaceNumber = 0
        // Assume a single bulk-out endpoint at 0x01.
        endpointAddress = 0x01
    }

    fun bulkWrite(bytes: ByteArray) {
        val h = handle ?: throw IllegalStateException("device not open")
        val transferred = IntBuffer.allocate(1)
        // flip sets the position back to 0 and the limit to bytes.size, so the whole array is
        // sent.
        val buffer = ByteBuffer.allocateDirect(bytes.size).apply {
            put(bytes)
            flip()
        }
        // The transfer times out after 5000 ms, and transferred receives the byte count that
        // libusb reports.
        val rc = bulkTransfer.invoke(null, h, endpointAddress, buffer, transferred, 5000L) as Int
        if (rc != 0) {
            // For example, a message of "3/10" means 3 of 10 bytes went out before the failure.
            throw IllegalStateException("bulkTransfer rc=$rc, transferred=${transferred.get(0)}/${bytes.size}")
        }
    }

    fun cleanup() {
        // Each call is wrapped on its own so that a failing release still lets close and exit run.
        // The finally block makes later bulkWrite calls throw "device not open".
        try {
            handle?.let {
                runCatching { releaseInterface.invoke(null, it, interfaceNumber) }
                runCatching { close.invoke(null, it) }
            }
            runCatching { exit.invoke(null, ctx) }
        } finally {
            handle = null
        }
    }

    companion object {
        /**
         * Returns null in three cases: the class is missing, init returns a negative code, or any
         * later lookup or constructor call throws.
         */
        fun tryCreate(): LibUsbBridge? {
            val libUsbClass = try {
                Class.forName("org.usb4java.LibUsb")
            } catch (e: ClassNotFoundException) {
                SeldaroLogger.d("UsbTransport.jvm", "usb4java not on classpath — USB transport unavailable")
                return null
            }
            return try {
                val contextClass = Class.forName("org.usb4java.Context")
                val ctx = contextClass.getDeclaredConstructor().newInstance()
                val init = libUsbClass.getMethod("init", contextClass)
                val rc = init.invoke(null, ctx) as Int
                if (rc < 0) {
                    SeldaroLogger.w("UsbTransport.jvm", "LibUsb.init rc=$rc — likely missing native lib")
                    return null
                }
                val handleClass = Class.forName("org.usb4java.DeviceHandle")
                val bulkTransfer = libUsbClass.getMethod(
                    "bulkTransfer",
                    handleClass, Byte::class.java, ByteBuffer::class.java, IntBuffer::class.java, Long::class.java,
                )
                val releaseInterface = libUsbClass.getMethod("releaseInterface", handleClass, Int::class.java)
                val close = libUsbClass.getMethod("close", handleClass)
                val exit = libUsbClass.getMethod("exit", contextClass)
                LibUsbBridge(
                    libUsbClass = libUsbClass,
                    ctx = ctx,
                    bulkTransfer = bulkTransfer,
                    releaseInterface = releaseInterface,
                    close = close,
                    exit = exit,
                )
            } catch (t: Throwable) {
                // Rethrowing keeps coroutine cancellation from being logged and turned into a null
                // result.
                if (t is CancellationException) throw t
                SeldaroLogger.w("UsbTransport.jvm", "usb4java reflection wiring failed: ${t.message}")
                null
            }
        }
    }
}
