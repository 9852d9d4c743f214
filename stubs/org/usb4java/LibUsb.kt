// Stand-in for usb4java's org.usb4java.LibUsb (a device: no USB printer is attached here), with the
// signatures of usb4java 1.3.0 for the members that LibUsbBridge calls.
// A printer is attached when the system property usb.standin.device names its VID:PID in hex (for
// example 04b8:0202); the bytes of each bulk transfer are appended to the file that usb.standin.output
// names.
package org.usb4java

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.IntBuffer

object LibUsb {
    private const val SUCCESS = 0
    private const val ERROR_IO = -1

    @JvmStatic
    fun init(context: Context?): Int = SUCCESS

    @JvmStatic
    fun exit(context: Context?) {}

    /** The attached printer when its ids match, else null, as libusb answers when no device matches. */
    @JvmStatic
    fun openDeviceWithVidPid(context: Context?, vendorId: Short, productId: Short): DeviceHandle? {
        val attached = System.getProperty("usb.standin.device")?.split(":") ?: return null
        val vid = attached.getOrNull(0)?.toIntOrNull(16)?.toShort()
        val pid = attached.getOrNull(1)?.toIntOrNull(16)?.toShort()
        return if (vid == vendorId && pid == productId) DeviceHandle() else null
    }

    @JvmStatic
    fun claimInterface(handle: DeviceHandle, interfaceNumber: Int): Int = SUCCESS

    @JvmStatic
    fun releaseInterface(handle: DeviceHandle, interfaceNumber: Int): Int = SUCCESS

    @JvmStatic
    fun close(handle: DeviceHandle) {}

    /** Takes every remaining byte of [data], appends it to the output file and counts it in [transferred]. */
    @JvmStatic
    fun bulkTransfer(handle: DeviceHandle, endpoint: Byte, data: ByteBuffer, transferred: IntBuffer, timeout: Long): Int {
        val bytes = ByteArray(data.remaining()).also { data.get(it) }
        val output = System.getProperty("usb.standin.output")
        try {
            if (output != null) File(output).appendBytes(bytes)
        } catch (e: IOException) {
            return ERROR_IO
        }
        transferred.put(0, bytes.size)
        return SUCCESS
    }
}
