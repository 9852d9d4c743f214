/*
 * Builds a one-ticket HTML page sized to the configured paper. Sections go into one StringBuilder
 * in a fixed order: a gradient header with the event, the attendee block, an optional QR image,
 * the reference, then an optional note and footer. Every inserted value is escaped with esc,
 * including the footer note taken from the config. css reads config.paperSize.cssWidth and uses it
 * both as the ticket's maximum width and as the @page width, with the page height left automatic.
 */
package com.seldaro.printing.document.html

import com.seldaro.printing.document.DocumentConfig
import com.seldaro.printing.document.DocumentGenerator

public class TicketHtmlGenerator : DocumentGenerator<TicketDocumentData> {

    /**
     * Only eventDate, seat, the QR image, the note and the config's footer note are optional. The
     * name, attendee and reference are always written.
     */
    override fun generateHtml(data: TicketDocumentData, config: DocumentConfig): String {
        val sb = StringBuilder()
        sb.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">")
        sb.append("<title>${esc(data.eventName)} — ${esc(data.attendeeName)}</title>")
        sb.append("<style>").append(css(config)).append("</style></head><body>")

        sb.append("<div class=\"ticket\">")

        sb.append("<div class=\"hero\">")
        sb.append("<h1>${esc(data.eventName)}</h1>")
        if (data.eventDate.isNotEmpty()) {
            sb.append("<p class=\"date\">${esc(data.eventDate)}</p>")
        }
        sb.append("</div>")

        sb.append("<div class=\"attendee\">")
        sb.append("<p class=\"label\">ATTENDEE</p>")
        sb.append("<p class=\"name\">${esc(data.attendeeName)}</p>")
        if (data.seat.isNotEmpty()) {
            sb.append("<p class=\"seat\">Seat: ${esc(data.seat)}</p>")
        }
        sb.append("</div>")

        if (data.qrDataUrl.isNotEmpty()) {
            // Escaping a data URL inside the src attribute keeps it intact, because the HTML
            // parser turns &amp; and &quot; back into the original characters when it reads the
            // attribute value.
            sb.append("<div class=\"qr\"><img src=\"${esc(data.qrDataUrl)}\" alt=\"QR\" /></div>")
        }

        // The reference has no emptiness check, so an empty ticketRef still prints a bare "Ref: "
        // line.
        sb.append("<div class=\"ref\">Ref: ${esc(data.ticketRef)}</div>")

        if (data.note.isNotEmpty()) {
            sb.append("<div class=\"note\">${esc(data.note)}</div>")
        }
        if (config.businessFooterNote.isNotEmpty()) {
            sb.append("<div class=\"footer\">${esc(config.businessFooterNote)}</div>")
        }
        sb.append("</div></body></html>")
        return sb.toString()
    }

    private fun css(config: DocumentConfig): String {
        // The same width string limits the content box and sets the printed page width, so the
        // layout and the sheet match. The 6mm page margin comes on top of the 16px ticket padding.
        val width = config.paperSize.cssWidth
        return """
            * { margin: 0; padding: 0; box-sizing: border-box; }
            body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; color: #222; }
            .ticket { max-width: $width; margin: 0 auto; padding: 16px; }
            .hero { background: linear-gradient(135deg, #b794f4 0%, #f6ad55 100%); padding: 16px; border-radius: 12px; text-align: center; color: #fff; }
            .hero h1 { font-size: 20px; font-weight: 700; }
            .hero .date { font-size: 12px; margin-top: 4px; opacity: 0.95; }
            .attendee { margin-top: 16px; padding: 12px; background: #f7fafc; border-radius: 8px; }
            .attendee .label { font-size: 10px; letter-spacing: 1.5px; color: #718096; }
            .attendee .name { font-size: 22px; font-weight: 700; margin-top: 4px; }
            .attendee .seat { margin-top: 6px; font-size: 14px; color: #555; }
            .qr { text-align: center; margin: 16px 0; }
            .qr img { width: 60mm; height: 60mm; }
            .ref { font-family: 'Courier New', monospace; font-size: 12px; text-align: center; color: #4a5568; }
            .note { margin-top: 12px; padding: 8px; border-top: 1px dashed #cbd5e0; font-size: 11px; color: #555; text-align: center; }
            .footer { margin-top: 12px; font-size: 10px; color: #718096; text-align: center; }
            @page { size: $width auto; margin: 6mm; }
            """.trimIndent()
    }

    /**
     * Single quotes pass through unchanged; every attribute this class writes uses double quotes.
     */
    private fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
