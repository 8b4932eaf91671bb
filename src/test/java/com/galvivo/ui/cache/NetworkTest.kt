/*
 * Runs Network.sync against an HttpServer on the loopback address that records two request headers
 * and answers every request on /x with a gzip-compressed body. Each test checks both what sync
 * returned and what the server recorded: a plain fetch, the Content-Type sent with a body, and
 * three failures that come back as results.
 */
package com.galvivo.ui.cache

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The UI module's HTTP client against a server on this machine. */
class NetworkTest {

    /**
     * One entry per request to /x, in arrival order: the HiveCore-Agent value, or null when the
     * request had none.
     */
    private val agents = mutableListOf<String?>()
    /**
     * All Content-Type values of each request, or null when it sent none.
     */
    private val types = mutableListOf<List<String>?>()
    /**
     * Port 0 lets the system pick a free port, and JUnit builds a new instance for each test, so
     * each test gets its own started server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/x") { exchange ->
            agents.add(exchange.requestHeaders.getFirst("HiveCore-Agent"))
            types.add(exchange.requestHeaders["Content-Type"])
            // use closes the GZIPOutputStream before toByteArray, so the gzip trailer is written;
            // without it the body could not be decoded to promo.
            val body = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("promo".toByteArray()) } }.toByteArray()
            exchange.responseHeaders.add("Content-Encoding", "gzip")
            exchange.responseHeaders.add("Content-Type", "text/plain")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun syncFetchesTheDecodedBodyAndHeaders() {
        val response = Network.sync(Request("$base/x", Request.MethodType.GET))

        assertEquals(200, response.httpStatusCode)
        assertEquals(Result.Code.Success, response.result.code)
        assertEquals("promo", String(response.content!!))
        // The server sent Content-Type, but this looks up Content-type, so the assertion holds
        // only if the response's header map answers that spelling.
        assertEquals("text/plain", response.header["Content-type"])
        assertEquals(listOf("HIVE_Ui_v15.0.4"), agents)
    }

    @Test
    fun aContentTypeInTheHeaderMapIsTheOneSent() {
        val form = "application/x-www-form-urlencoded;charset=UTF-8"
        Network.sync(Request("$base/x", "a=1".toByteArray()).apply { header["Content-Type"] = form })
        Network.sync(Request("$base/x", "a=1".toByteArray()))
        // The first request sends the value set in its header map. The second sets none and sends
        // text/html.
        assertEquals(listOf(listOf(form), listOf("text/html")), types)
    }

    @Test
    fun failuresAnswerTheirResultAndNeverThrow() {
        val missing = Network.sync(Request("$base/missing", Request.MethodType.GET))
        // No context matches /missing, so the server answers 404. sync returns that as Unknown
        // instead of throwing.
        assertEquals(404 to Result.Code.Unknown, missing.httpStatusCode to missing.result.code)

        // A name under .invalid never resolves, so the failure comes back as a result whose
        // message names the exception.
        val badHost = Network.sync(Request("http://promo.invalid/x", Request.MethodType.GET))
        assertEquals(Result.Code.Unknown, badHost.result.code)
        assertTrue(badHost.result.message, badHost.result.message.contains("UnknownHostException"))

        val notUrl = Network.sync(Request("not a url", Request.MethodType.GET))
        assertEquals(Result.Code.InvalidParameters, notUrl.result.code)
        assertEquals("Invalid Url : java.net.MalformedURLException: no protocol: not a url", notUrl.result.message)
    }
}
