/*
 * Exercises IppTransport against a Ktor MockEngine that records every HTTP request and answers
 * with a fixed IPP reply, then compares each recorded body with one built by IppWriter. The
 * request helper rebuilds the operation-attributes group in its fixed order, so expected bodies
 * differ only in operation code, request id, printer URI and extra attributes.
 * IppClient.parseResponse is tested on its own against a hand-built reply.
 */
package com.seldaro.printing.protocol.ipp

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.transport.IppTransport
import com.seldaro.printing.transport.TransportState
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

class IppTest {
    private class Request(val url: String, val contentType: String, val body: ByteArray)

    /**
     * The mock engine fills this list in call order. JUnit creates a new test instance for each
     * test, so each test starts with an empty list.
     */
    private val requests = mutableListOf<Request>()

    /** A printer that answers every request successful-ok, with job 42 completed (job-state 9). */
    private fun client(status: HttpStatusCode = HttpStatusCode.OK) = HttpClient(
        MockEngine { request ->
            val body = request.body.toByteArray()
            /**
             * The body is read in full before it is recorded, so the list holds the exact bytes
             * sent.
             */
            requests += Request(request.url.toString(), request.body.contentType.toString(), body)
            val response = IppWriter().apply {
                versionAndOp(0x0000, 1)
                beginGroup(0x02)
                attributeInt(IppTag.INTEGER, "job-id", 42)
                attributeInt(IppTag.ENUM, "job-state", 9)
                endAttributes()
            }
            /**
             * Every request gets the same reply, with the HTTP status chosen per client.
             */
            respond(response.toBytes(), status)
        },
    )

    private fun request(op: Short, id: Int, printerUri: String, attributes: IppWriter.() -> Unit = {}) =
        IppWriter().apply {
            versionAndOp(op, id)
            beginGroup(0x01)
            attribute(IppTag.CHARSET, "attributes-charset", "utf-8")
            attribute(IppTag.NATURAL_LANG, "attributes-natural-language", "en")
            attribute(IppTag.URI, "printer-uri", printerUri)
            // The user name comes from the JVM's user.name property, so the expected bytes match
            // whatever account runs the tests.
            attribute(IppTag.NAME_WITHOUT_LANG, "requesting-user-name", System.getProperty("user.name"))
            attributes()
            endAttributes()
        }.toBytes()

    @Test
    fun `IPP open asks for the printer's attributes, write prints the job and read returns its job-state`() = runBlocking<Unit> {
        // One transport sends three requests, from open, write and read, carrying request ids 1, 2
        // and 3 in that order.
        val transport = IppTransport(DeviceId.ipp("printer.local"), client(), documentFormat = "text/plain")
        val uri = "ipp://printer.local:631/ipp/print"

        transport.open().getOrThrow()
        assertEquals(TransportState.Connected, transport.state.value)
        transport.write("page".encodeToByteArray()).getOrThrow()
        // read returns the job-state value from the reply as text, here 9.
        assertEquals("9", transport.read().getOrThrow().decodeToString())

        assertEquals(List(3) { "http://printer.local:631/ipp/print" }, requests.map { it.url })
        assertEquals("application/ipp", requests.first().contentType)
        assertContentEquals(request(0x000B, 1, uri), requests[0].body)
        val printJob = request(0x0002, 2, uri) {
            attribute(IppTag.NAME_WITHOUT_LANG, "job-name", "Example Print Job")
            attribute(IppTag.MIME_MEDIA_TYPE, "document-format", "text/plain")
        }
        // The document bytes follow straight after the end of the attribute groups, in the same
        // body.
        assertContentEquals(printJob + "page".encodeToByteArray(), requests[1].body)
        // The read request asks about job 42, the id taken from the reply to the write.
        assertContentEquals(request(0x0009, 3, uri) { attributeInt(IppTag.INTEGER, "job-id", 42) }, requests[2].body)
    }

    @Test
    fun `ipps goes over https, ipp-tcp over http, and a given port and path are kept`() = runBlocking<Unit> {
        IppTransport(DeviceId("ipps://secure.local"), client()).open().getOrThrow()
        IppTransport(DeviceId.ippTcp("plain.local", 8631), client()).open().getOrThrow()
        IppTransport(DeviceId("ipp://queue.local:8000/printers/front"), client()).open().getOrThrow()

        // ipps becomes https on the default port, ipp-tcp stays plain http on its given port, and
        // an explicit port and path pass through unchanged.
        assertEquals(
            listOf("https://secure.local:631/ipp/print", "http://plain.local:8631/ipp/print", "http://queue.local:8000/printers/front"),
            requests.map { it.url },
        )
        // The printer-uri inside the body keeps the ipp or ipps scheme even though the HTTP URL
        // uses http or https.
        assertContentEquals(request(0x000B, 1, "ipps://secure.local:631/ipp/print"), requests[0].body)
        assertContentEquals(request(0x000B, 1, "ipp://plain.local:8631/ipp/print"), requests[1].body)
    }

    @Test
    fun `an HTTP error fails the open`() = runBlocking<Unit> {
        // A 404 reply makes open fail and moves the transport to Errored.
        val transport = IppTransport(DeviceId.ipp("printer.local"), client(HttpStatusCode.NotFound))
        assertFalse(transport.open().isSuccess)
        assertIs<TransportState.Errored>(transport.state.value)
    }

    @Test
    fun `a response gives its status, request id and the first value of each attribute`() {
        val bytes = IppWriter().apply {
            versionAndOp(0x0406, 77)
            beginGroup(0x01)
            attribute(IppTag.CHARSET, "attributes-charset", "utf-8")
            attribute(IppTag.TEXT_WITHOUT_LANG, "status-message", "déjà vu")
            beginGroup(0x04)
            attributeInt(IppTag.ENUM, "printer-state", 3)
            attributeInt(IppTag.INTEGER, "queued-job-count", -1)
            attribute(IppTag.KEYWORD, "sides-supported", "one-sided")
            // An attribute with an empty name adds a further value to the attribute before it.
            attribute(IppTag.KEYWORD, "", "two-sided-long-edge")
            attribute(IppTag.BOOLEAN, "color-supported", "\u0001")
            endAttributes()
        }.toBytes()

        val response = IppClient.parseResponse(bytes)

        assertEquals(0x0406, response.statusCode)
        assertEquals(77, response.requestId)
        assertFalse(response.isSuccess)
        // Only the first value per name is kept, so two-sided-long-edge is dropped. A boolean byte
        // of 1 reads as "true", integers become decimal strings including -1, and all groups are
        // flattened into one map.
        assertEquals(
            mapOf(
                "attributes-charset" to "utf-8", "status-message" to "déjà vu", "printer-state" to "3",
                "queued-job-count" to "-1", "sides-supported" to "one-sided", "color-supported" to "true",
            ),
            response.attributes,
        )
    }
}
