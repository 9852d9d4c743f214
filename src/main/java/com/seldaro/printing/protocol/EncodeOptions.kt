package com.seldaro.printing.protocol

import com.seldaro.printing.model.CodePage
import com.seldaro.printing.model.PaperSize
import com.seldaro.printing.model.RupeeFallback

/** Per-encode settings. */
public data class EncodeOptions(
    val paperSize: PaperSize,
    val codepage: CodePage? = null,
    val rupeeFallback: RupeeFallback = RupeeFallback.RsAbbreviation,
)
