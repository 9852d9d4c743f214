// Stand-in for usb4java's org.usb4java.DeviceHandle (a device: no USB printer is attached here); see
// LibUsb.kt.
package org.usb4java

/** An open handle to the stand-in printer. */
class DeviceHandle internal constructor()
