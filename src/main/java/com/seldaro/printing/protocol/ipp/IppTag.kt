/*
 * Holds the one-byte IPP value tags that are written before each attribute name so a reader knows
 * how to interpret that attribute's value bytes.
 */
package com.seldaro.printing.protocol.ipp

/**
 * IPP attribute tag values.
 */
object IppTag {
    const val INTEGER: Byte = 0x21
    const val BOOLEAN: Byte = 0x22
    const val ENUM: Byte = 0x23
    const val URI: Byte = 0x45
    const val URI_SCHEME: Byte = 0x46   // uriScheme (0x46)
    const val CHARSET: Byte = 0x47
    const val NATURAL_LANG: Byte = 0x48
    const val MIME_MEDIA_TYPE: Byte = 0x49
    const val NAME_WITHOUT_LANG: Byte = 0x42
    const val TEXT_WITHOUT_LANG: Byte = 0x41
    const val KEYWORD: Byte = 0x44
}
