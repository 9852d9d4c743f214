package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/**
 * The physical transport a printer / device exposes.
 */
@Serializable
public enum class TransportType {
    Bluetooth,
    BluetoothLowEnergy,
    Usb,
    Tcp,
    WebBluetooth,
    /**
     * Constants are listed one per line; the constant list ends at the semicolon below.
     */
    WebUsb,
    Ipp,
    Cups,

    /** The host platform renders its own print dialog; the library has no direct transport. */
    Platform,
    ;

    /**
     * Built from entries, so any constant added above appears in all with no further edits.
     */
    public companion object {
        /** Every transport the library models, regardless of platform availability. */
        public val all: Set<TransportType> = entries.toSet()
    }
}
