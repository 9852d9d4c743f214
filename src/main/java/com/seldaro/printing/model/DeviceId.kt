package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/**
 * URI-based identifier for a [PrinterDevice].
 *
 * The `uri` is expected to contain "://" (scheme separator). Factory methods guarantee well-formedness;
 * [parse] guards against malformed values from external sources.
 */
@Serializable
@JvmInline
public value class DeviceId(public val uri: String) {
    public val scheme: String get() = uri.substringBefore("://")
    public val identifier: String get() = uri.substringAfter("://")

    /**
     * Recomputed on every access; an unrecognised scheme throws IllegalStateException rather than
     * falling back.
     */
    public val transportType: TransportType get() =
        when (scheme) {
            "bt" -> TransportType.Bluetooth
            "ble" -> TransportType.BluetoothLowEnergy
            "web-bt" -> TransportType.WebBluetooth
            "usb" -> TransportType.Usb
            "web-usb" -> TransportType.WebUsb
            "tcp" -> TransportType.Tcp
            "ipp", "ipps", "ipp-tcp" -> TransportType.Ipp
            "cups" -> TransportType.Cups
            "platform" -> TransportType.Platform
            else -> error("Unknown DeviceId scheme: $scheme (uri=$uri)")
        }

    public companion object {
        /** Sentinel value targeting the platform's default printer. */
        public val platformDefault: DeviceId = DeviceId("platform://default")

        /**
         * Parse a [DeviceId] URI string. Throws [IllegalArgumentException] on malformed input.
         * Use this whenever reading values from persistence, network payloads, or user input.
         */
        public fun parse(uri: String): DeviceId {
            // Only the separator is checked, so an unknown or empty scheme passes here and fails
            // later in transportType.
            require(uri.contains("://")) { "DeviceId must be a URI with scheme: '$uri'" }
            return DeviceId(uri)
        }

        /**
         * Factories do not validate their arguments; every scheme they emit maps to a
         * transportType.
         */
        public fun bluetooth(mac: String): DeviceId = DeviceId("bt://$mac")
        public fun ble(id: String): DeviceId = DeviceId("ble://$id")
        public fun usb(vid: String, pid: String, serial: String): DeviceId = DeviceId("usb://$vid:$pid:$serial")
        public fun tcp(host: String, port: Int = 9100): DeviceId = DeviceId("tcp://$host:$port")
        public fun ipp(host: String): DeviceId = DeviceId("ipp://$host")
        /**
         * ipp-tcp carries an explicit port, while ipp carries only the host.
         */
        public fun ippTcp(host: String, port: Int = 631): DeviceId = DeviceId("ipp-tcp://$host:$port")
        public fun cups(queueName: String): DeviceId = DeviceId("cups://$queueName")
        public fun webBluetooth(opaqueId: String): DeviceId = DeviceId("web-bt://$opaqueId")
        public fun webUsb(vid: String, pid: String): DeviceId = DeviceId("web-usb://$vid:$pid")
    }
}
