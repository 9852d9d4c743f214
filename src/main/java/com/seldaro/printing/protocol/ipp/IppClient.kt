package com.seldaro.printing.protocol.ipp

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.URI
import java.nio.ByteBuffer

/**
 * IPP/1.1 client: encodes requests with [IppWriter], POSTs them as `application/ipp` and parses
 * the response into an [IppResponse].
 *
 * Printer URIs may be `ipp://` (sent over http), `ipps://` (https) or `http://`. A URI without a
 * port uses 631, and one without a path uses `/ipp/print`, the IPP Everywhere resource.
 */
class IppClient(
    private val httpClient: HttpClient,
    private val counter: IppCounter = SimpleIppCounter(),
) {
    suspend fun getPrinterAttributes(printerUri: String): IppResponse =
        send(printerUri, OP_GET_PRINTER_ATTRIBUTES) {}

    suspend fun printJob(printerUri: String, document: ByteArray, documentFormat: String, jobName: String): IppResponse =
        send(printerUri, OP_PRINT_JOB, document) {
            attribute(IppTag.NAME_WITHOUT_LANG, "job-name", jobName)
            attribute(IppTag.MIME_MEDIA_TYPE, "document-format", documentFormat)
        }

    suspend fun getJobAttributes(printerUri: String, jobId: Int): IppResponse =
        send(printerUri, OP_GET_JOB_ATTRIBUTES) {
            attributeInt(IppTag.INTEGER, "job-id", jobId)
        }

    private suspend fun send(
        printerUri: String,
        operation: Short,
        document: ByteArray = ByteArray(0),
        operationAttributes: IppWriter.() -> Unit,
    ): IppResponse {
        val uri = URI(printerUri)
        val secure = uri.scheme == "ipps" || uri.scheme == "https"
        // The same address serves as the HTTP endpoint and, in its IPP scheme, as printer-uri.
        val address = "${uri.host}:${if (uri.port == -1) 631 else uri.port}${uri.rawPath.ifEmpty { "/ipp/print" }}"
        val request = IppWriter().apply {
            versionAndOp(operation, counter.next())
            beginGroup(OPERATION_ATTRIBUTES_TAG)
            attribute(IppTag.CHARSET, "attributes-charset", "utf-8")
            attribute(IppTag.NATURAL_LANG, "attributes-natural-language", "en")
            attribute(IppTag.URI, "printer-uri", "${if (secure) "ipps" else "ipp"}://$address")
            attribute(IppTag.NAME_WITHOUT_LANG, "requesting-user-name", System.getProperty("user.name", "anonymous"))
            operationAttributes()
            endAttributes()
            raw(document)
        }.toBytes()
        val response = httpClient.post("${if (secure) "https" else "http"}://$address") {
            contentType(ContentType("application", "ipp"))
            setBody(request)
        }
        check(response.status.isSuccess()) { "IPP request failed with HTTP ${response.status.value}" }
        return parseResponse(response.bodyAsBytes())
    }

    companion object {
        private const val OP_PRINT_JOB: Short = 0x0002
        private const val OP_GET_JOB_ATTRIBUTES: Short = 0x0009
        private const val OP_GET_PRINTER_ATTRIBUTES: Short = 0x000B
        private const val OPERATION_ATTRIBUTES_TAG: Byte = 0x01
        private const val END_OF_ATTRIBUTES_TAG = 0x03

        /**
         * Reads status-code, request-id and every attribute by name. Integer and enum values come
         * out in decimal, booleans as true/false, the rest as UTF-8 text; of a multi-valued
         * attribute only the first value is kept.
         */
        internal fun parseResponse(bytes: ByteArray): IppResponse {
            val buf = ByteBuffer.wrap(bytes)
            buf.short // version
            val statusCode = buf.short.toInt() and 0xFFFF
            val requestId = buf.int
            val attributes = LinkedHashMap<String, String>()
            while (buf.hasRemaining()) {
                val tag = buf.get()
                if (tag.toInt() == END_OF_ATTRIBUTES_TAG) break
                // Tags below 0x10 start a new attribute group.
                if (tag < 0x10) continue
                val name = ByteArray(buf.short.toInt() and 0xFFFF).also { buf.get(it) }.decodeToString()
                val value = ByteArray(buf.short.toInt() and 0xFFFF).also { buf.get(it) }
                // An empty name is a further value of the attribute before it.
                if (name.isEmpty() || name in attributes) continue
                attributes[name] = when (tag) {
                    IppTag.INTEGER, IppTag.ENUM -> ByteBuffer.wrap(value).int.toString()
                    IppTag.BOOLEAN -> (value.firstOrNull() == 1.toByte()).toString()
                    else -> value.decodeToString()
                }
            }
            return IppResponse(statusCode, requestId, attributes)
        }
    }
}
