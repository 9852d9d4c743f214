/*
 * Builds one self-contained HTML page for a certificate by appending markup in reading order to a
 * single StringBuilder and returning it. Every data field goes through esc before it is inserted.
 * The organization, issuer title and reference default to empty strings, and an empty one produces
 * no element at all. The stylesheet from css is inlined in the head and fixes the page to A4
 * landscape with no margin.
 */
package com.seldaro.printing.document.html

import com.seldaro.printing.document.DocumentConfig
import com.seldaro.printing.document.DocumentGenerator

public class CertificateHtmlGenerator : DocumentGenerator<CertificateDocumentData> {

    override fun generateHtml(data: CertificateDocumentData, config: DocumentConfig): String {
        val sb = StringBuilder()
        sb.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">")
        sb.append("<title>Certificate — ${esc(data.recipientName)}</title>")
        sb.append("<style>").append(css()).append("</style></head><body>")

        // The outer div carries the page padding and the inner one draws the double border, so the
        // frame sits 16mm inside the sheet edge.
        sb.append("<div class=\"certificate\">")
        sb.append("<div class=\"border\">")

        // Issuing organization
        if (data.issuingOrganization.isNotEmpty()) {
            sb.append("<p class=\"org\">${esc(data.issuingOrganization)}</p>")
        }

        sb.append("<h1>${esc(data.title)}</h1>")
        sb.append("<p class=\"awarded-to\">This is to certify that</p>")
        sb.append("<p class=\"recipient\">${esc(data.recipientName)}</p>")
        sb.append("<p class=\"citation\">${esc(data.citation)}</p>")

        // The footer is a flex row: space-between pushes the 70mm signature block left and the
        // 70mm date block right. Each block starts with an empty line div whose top border is the
        // rule to sign or date on.
        sb.append("<div class=\"footer\">")
        sb.append("<div class=\"sig\">")
        sb.append("<div class=\"line\"></div>")
        sb.append("<p>${esc(data.issuerName)}</p>")
        if (data.issuerTitle.isNotEmpty()) {
            sb.append("<p class=\"small\">${esc(data.issuerTitle)}</p>")
        }
        sb.append("</div>")
        sb.append("<div class=\"date-block\">")
        sb.append("<div class=\"line\"></div>")
        sb.append("<p>${esc(data.issuedDate)}</p>")
        sb.append("<p class=\"small\">Date</p>")
        sb.append("</div>")
        sb.append("</div>")

        if (data.referenceNumber.isNotEmpty()) {
            sb.append("<p class=\"ref\">Ref: ${esc(data.referenceNumber)}</p>")
        }
        // Closes the border div, the certificate div, body and html, in that order.
        sb.append("</div></div></body></html>")
        return sb.toString()
    }

    /**
     * Sizes are in mm to fit A4 landscape. The 210mm-high page with 16mm padding on top and bottom
     * leaves the border box a minimum height of 210 − 2×16 = 178mm, so the frame fills the sheet.
     */
    private fun css(): String = """
        * { margin: 0; padding: 0; box-sizing: border-box; }
        body { font-family: 'Garamond', 'Times New Roman', serif; color: #2d3748; }
        .certificate { width: 297mm; min-height: 210mm; padding: 16mm; }
        .border { border: 4px double #b794f4; padding: 20mm 30mm; text-align: center; min-height: 178mm; }
        .org { font-size: 14pt; letter-spacing: 4px; text-transform: uppercase; color: #4a5568; margin-bottom: 20mm; }
        h1 { font-size: 36pt; font-weight: 700; margin-bottom: 18mm; color: #b794f4; }
        .awarded-to { font-size: 14pt; font-style: italic; margin-bottom: 6mm; }
        .recipient { font-size: 28pt; font-weight: 700; margin-bottom: 14mm; border-bottom: 1px solid #cbd5e0; padding-bottom: 8mm; display: inline-block; padding: 0 16mm 8mm 16mm; }
        .citation { font-size: 13pt; line-height: 1.6; margin: 0 auto 18mm auto; max-width: 200mm; }
        .footer { display: flex; justify-content: space-between; margin-top: 20mm; }
        .sig, .date-block { width: 70mm; text-align: center; }
        .line { border-top: 1px solid #2d3748; margin-bottom: 4mm; }
        .small { font-size: 9pt; color: #718096; }
        .ref { margin-top: 14mm; font-size: 9pt; color: #a0aec0; }
        @page { size: A4 landscape; margin: 0; }
    """.trimIndent()

    /**
     * The ampersand must be replaced first. Otherwise the & of an inserted "&lt;" would be escaped
     * again into "&amp;lt;". Double quotes are escaped so a value cannot close a quoted attribute.
     */
    private fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
