/*
 * Base for request types. It owns one core Request, pre-tagged with an agent header built from
 * Information.Version, and a JSON body that setParam fills. Protocol calls toCoreRequest to get
 * the Request to send and toResponse to hand back the result. Subclasses override both to encode
 * the body, set the URL and parse the reply.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCheck
import org.json.JSONObject

open class ProtocolRequest {
    val coreRequest = Request().apply {
        header.put("HiveProtocol-Agent", "HIVE_Protocol_v${Information.Version}")
    }
    protected val jsonBody = JSONObject()

    internal fun setHeader(key: HiveKeys, value: String) = setHeader(key.value, value)
    internal fun setHeader(name: String, value: String) {
        coreRequest.header.put(name, value)
    }

    /**
     * The HiveKeys form uses the put extension and the String form uses putCheck, so the two
     * setParam overloads may store values differently.
     */
    internal fun setParam(key: HiveKeys, value: Any?) {
        jsonBody.put(key, value)
    }
    internal fun setParam(name: String, value: Any?) {
        jsonBody.putCheck(name, value)
    }
    internal fun hasParam(key: HiveKeys) = hasParam(key.value)
    internal fun hasParam(name: String) = jsonBody.has(name)
    internal fun isNull(key: HiveKeys) = isNull(key.value)
    internal fun isNull(name: String) = jsonBody.isNull(name)

    @Suppress("JSON_FORMAT_REDUNDANT")
    internal open fun toCoreRequest(): Request {
        try {
            // The base sets only logBody, a copy of the JSON indented by 4 spaces, and ignores
            // formatting errors. It does not set the actual body.
            coreRequest.logBody = jsonBody.toString(4)
        } catch (e: Exception) {
        }
        return coreRequest
    }

    @Suppress("JSON_FORMAT_REDUNDANT", "UNUSED_PARAMETER")
    internal open fun toCoreRequest(requestType: Int, additionalData: String): Request {
        try {
            coreRequest.logBody = jsonBody.toString(4)
        } catch (e: Exception) {
        }
        return coreRequest
    }

    override fun toString(): String {
        return coreRequest.toString()
    }

    /**
     * No-op here. Subclasses store their parsed response in this method.
     */
    internal open fun toResponse(coreResponse: Response) {
    }
}
