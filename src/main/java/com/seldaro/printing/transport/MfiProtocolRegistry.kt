package com.seldaro.printing.transport

/**
 * Process-level registry of MFi (Made for iPhone/iPad/iPod) protocol strings used for
 * accessory detection.
 *
 * A set of built-in protocol strings is pre-registered; consumers can add custom ones
 * through [register].
 */
public object MfiProtocolRegistry {
    /**
     * `mutableSetOf` keeps insertion order, so `all()` lists built-ins first. Each `all()` call
     * copies the set, so later registrations do not change an earlier snapshot.
     */
    private val protocols: MutableSet<String> = mutableSetOf(
        // Built-in protocol strings.
        "com.starmicronics.starproprotocol",
        "com.starmicronics.starproprotocollite",
        "com.bixolon.protocol",
        "com.epson.escpos",
        "com.issc.datapath",
    )

    /** Add a custom MFi protocol string. No-op if already registered. */
    public fun register(protocolString: String) {
        protocols.add(protocolString)
    }

    /** Snapshot of all currently-registered protocol strings. */
    public fun all(): Set<String> = protocols.toSet()
}
