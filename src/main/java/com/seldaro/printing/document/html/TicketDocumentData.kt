/*
 * Text for one ticket; the generator leaves out any optional field that is empty.
 */
package com.seldaro.printing.document.html

public data class TicketDocumentData(
    val eventName: String,
    val eventDate: String,
    val attendeeName: String,
    val seat: String = "",
    val ticketRef: String,
    val qrDataUrl: String = "",
    val note: String = "",
)
