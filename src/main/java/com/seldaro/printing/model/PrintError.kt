/*
 * Models every SDK failure as an immutable value whose message text and recoverable flag are fixed
 * by the subclass's constructor call. The subclass never computes them later. Parameterless cases
 * are data objects, so each is a single shared instance. Cases that carry details are data classes
 * that interpolate their fields into the message. Because the root and each bucket are sealed, a
 * `when` over them can be checked for exhaustiveness.
 */
package com.seldaro.printing.model

/**
 * Every failure mode the SDK can surface. The sealed hierarchy is split into five
 * buckets — `Transport`, `Printer`, `Encoding`, `Hardware`, `Queue`.
 *
 * The [recoverable] flag is the only signal consumers need for UX decisions.
 * It is `true` for the obvious "try again" cases.
 */
sealed class PrintError(
    open val message: String,
    open val recoverable: Boolean,
) {

    /**
     * Within this bucket, only UnsupportedOnPlatform is marked non-recoverable.
     */
    sealed class Transport(
        message: String,
        recoverable: Boolean,
    ) : PrintError(message, recoverable) {
        data object NotConnected : Transport("Printer is not connected", recoverable = true)
        data object Timeout : Transport("Printer did not respond in time", recoverable = true)
        data object Disconnected : Transport("Printer disconnected mid-job", recoverable = true)
        /**
         * The permission name appears verbatim in the message, e.g. name "BLUETOOTH_CONNECT" gives
         * "Permission denied: BLUETOOTH_CONNECT".
         */
        data class Permission(val name: String) :
            Transport("Permission denied: $name", recoverable = true)

        data class UnsupportedOnPlatform(val platform: String, val transport: String) :
            Transport("$transport not supported on $platform", recoverable = false)

        /**
         * The cause is kept as plain text rather than an exception, so only its string form
         * survives into the message.
         */
        data class IoFailure(val cause: String) :
            Transport("I/O failure: $cause", recoverable = true)
    }

    /**
     * Every case in this bucket is marked recoverable.
     */
    sealed class Printer(
        message: String,
        recoverable: Boolean,
    ) : PrintError(message, recoverable) {
        data object OutOfPaper : Printer("Printer is out of paper", recoverable = true)
        data object CoverOpen : Printer("Printer cover is open", recoverable = true)
        data object PaperJam : Printer("Paper jam detected", recoverable = true)
        data object Offline : Printer("Printer is offline", recoverable = true)
        /**
         * The code is printed in decimal, so code 5 with description "Head hot" gives "Printer
         * error 5: Head hot".
         */
        data class Other(val code: Int, val description: String) :
            Printer("Printer error $code: $description", recoverable = true)
    }

    /**
     * Every case in this bucket is marked non-recoverable.
     */
    sealed class Encoding(
        message: String,
        recoverable: Boolean,
    ) : PrintError(message, recoverable) {
        data class UnsupportedCodepage(val codepage: String) :
            Encoding("Codepage $codepage is not supported", recoverable = false)

        /**
         * The code point is hex-formatted without zero padding. For example, 'é' has code 233,
         * which becomes "e9" and then "U+E9", while 'A' gives "U+41".
         */
        data class CharacterNotEncodable(val char: Char) :
            Encoding(
                "Character '$char' (U+${char.code.toString(16).uppercase()}) is not encodable",
                recoverable = false,
            )

        data class DocumentTooLarge(val size: Int, val max: Int) :
            Encoding("Document size $size exceeds max $max bytes", recoverable = false)

        data class FontUnavailable(val script: String) :
            Encoding("No font installed for script: $script", recoverable = false)
    }

    sealed class Hardware(
        message: String,
        recoverable: Boolean,
    ) : PrintError(message, recoverable) {

        /**
         * iOS cannot connect to Classic-Bluetooth printers that are not MFi-licensed.
         */
        data class MfiNotLicensed(val deviceId: String) :
            Hardware(
                "iOS cannot connect to Classic-Bluetooth printer $deviceId because it is not " +
                    "MFi-licensed. Use an MFi-certified printer or a BLE-GATT printer.",
                recoverable = false,
            )

        /**
         * Marked recoverable, unlike MfiNotLicensed in the same bucket.
         */
        data class WebUsbNotGranted(val device: String) :
            Hardware("WebUSB access not granted for $device", recoverable = true)

        data class BluetoothDisabled(val platform: String) :
            Hardware("Bluetooth is disabled on $platform", recoverable = true)
    }

    /**
     * Only DuplicateJob is non-recoverable here.
     */
    sealed class Queue(
        message: String,
        recoverable: Boolean,
    ) : PrintError(message, recoverable) {
        /**
         * Data-class equality means two instances with the same jobId compare equal.
         */
        data class DuplicateJob(val jobId: String) :
            Queue("Duplicate print job: $jobId", recoverable = false)

        data object QueueFull : Queue("Print queue is full", recoverable = true)
        data class StorageFailure(val cause: String) :
            Queue("Print job storage failure: $cause", recoverable = true)
    }
}
