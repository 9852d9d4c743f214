package com.seldaro.printing.permission

/**
 * A capability the printing discovery flows may need before they can run —
 * see [PrintingPermissions].
 */
public enum class PrintingPermissionType {

    // --- Bluetooth ---------------------------------------------------------

    /** Scanning for Bluetooth devices. */
    BluetoothScan,

    /** Connecting to Bluetooth devices. */
    BluetoothConnect,

    /** Bluetooth — legacy permission. */
    BluetoothLegacy,

    // --- USB --------------------------------------------------------------

    /** Access to USB devices. */
    Usb,

    // --- Local network ----------------------------------------------------

    /** Access to devices on the local network. */
    LocalNetwork,
    /**
     * PrintingPermissions reports Granted for every type, so capabilities added above it are never
     * blocked.
     */
    ;
}
