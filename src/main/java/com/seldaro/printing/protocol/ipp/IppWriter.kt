/*
 * Builds an IPP binary message in an internal byte list, appending big-endian fields as each
 * method is called. A valid message needs this order: versionAndOp, then beginGroup and its
 * attributes, then endAttributes, with raw for any document data last before toBytes. Nothing
 * clears the buffer, so each instance accumulates a single message.
 */
package com.seldaro.printing.protocol.ipp

/**
 * IPP binary message writer.
 *
 * Constructs IPP binary messages.
 */
class IppWriter {
    private val buf = mutableListOf<Byte>()

    fun versionAndOp(op: Short, requestId: Int) {
        buf.addAll(listOf(0x01, 0x01)) // version 1.1
        buf.add(((op.toInt() shr 8) and 0xFF).toByte())
        buf.add((op.toInt() and 0xFF).toByte())
        buf.add(((requestId shr 24) and 0xFF).toByte())
        buf.add(((requestId shr 16) and 0xFF).toByte())
        buf.add(((requestId shr 8) and 0xFF).toByte())
        buf.add((requestId and 0xFF).toByte())
    }

    fun beginGroup(tag: Byte) { buf.add(tag) }

    fun endAttributes() { buf.add(0x03) }

    /**
     * Both lengths are two-byte big-endian counts of UTF-8 bytes, so the name "copies" writes 0x00
     * 0x06.
     */
    fun attribute(tag: Byte, name: String, value: String) {
        buf.add(tag)
        val nb = name.encodeToByteArray()
        buf.add(((nb.size shr 8) and 0xFF).toByte())
        buf.add((nb.size and 0xFF).toByte())
        buf.addAll(nb.toList())
        val vb = value.encodeToByteArray()
        buf.add(((vb.size shr 8) and 0xFF).toByte())
        buf.add((vb.size and 0xFF).toByte())
        buf.addAll(vb.toList())
    }

    /**
     * The value follows a fixed length of 4 as four big-endian bytes; for example, 258 becomes 00
     * 00 01 02.
     */
    fun attributeInt(tag: Byte, name: String, value: Int) {
        buf.add(tag)
        val nb = name.encodeToByteArray()
        buf.add(((nb.size shr 8) and 0xFF).toByte())
        buf.add((nb.size and 0xFF).toByte())
        buf.addAll(nb.toList())
        buf.add(0x00) // value-length high byte
        buf.add(0x04) // value-length low byte = 4
        buf.add(((value shr 24) and 0xFF).toByte())
        buf.add(((value shr 16) and 0xFF).toByte())
        buf.add(((value shr 8) and 0xFF).toByte())
        buf.add((value and 0xFF).toByte())
    }

    fun raw(bytes: ByteArray) { buf.addAll(bytes.toList()) }

    fun toBytes(): ByteArray = buf.toByteArray()
}
