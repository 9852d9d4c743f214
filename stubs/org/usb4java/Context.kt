// Stand-in for usb4java's org.usb4java.Context (a device: no USB printer is attached here); see LibUsb.kt.
package org.usb4java

class Context
