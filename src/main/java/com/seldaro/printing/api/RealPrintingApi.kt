package com.seldaro.printing.api

/**
 * Maps a [PrintOptions] to the flat [SerializablePrintOptions] shape.
 */
private fun PrintOptions.toSerializable(): SerializablePrintOptions = SerializablePrintOptions(
    originatorId = originatorId,
    sequence = sequence,
    copies = copies,
    role = role,
)
