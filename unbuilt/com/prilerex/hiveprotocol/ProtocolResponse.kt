/*
 * Wraps a core Response and exposes its content both as a UTF-8 string and as a parsed JSONObject.
 * A null content gives an empty string, and text that is not valid JSON gives an empty object.
 * Subclasses call setContentString to replace the content, for example after decrypting it, which
 * reparses the JSON and refreshes logContent.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Response
import org.json.JSONObject
import kotlin.text.Charsets

@Suppress("SpellCheckingInspection")
open class ProtocolResponse(coreResponse: Response) : Response(coreResponse) {
    private var _contentString = content?.let { String(it, Charsets.UTF_8) } ?: ""
    private var _contentJSONObject =
        try { JSONObject(_contentString).also { logContent = it.toString(4) } } catch (e: Exception) { JSONObject() }

    val contentString get() = _contentString
    val contentJSONObject get() = _contentJSONObject

    private fun setContentJSONObject(value: JSONObject) {
        _contentJSONObject = value
        // Becomes null if formatting fails. During construction, logContent is changed only when
        // parsing succeeds.
        logContent = try { _contentJSONObject.toString(4) } catch (e: Exception) { null }
    }

    protected fun setContentString(value: String) {
        _contentString = value

        // contentJSONObject
        setContentJSONObject(try { JSONObject(_contentString) } catch (e: Exception) { JSONObject() })
    }
}
