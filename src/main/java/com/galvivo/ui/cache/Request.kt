/*
 * Describes one HTTP call for Network.sync: URL, method, headers, content type, body and timeouts,
 * all mutable. The defaults are POST, text/html, an empty body and 30-second timeouts. addUrlParam
 * appends encoded query pairs to the URL, and logBody and toString give a readable form for
 * logging.
 */
package com.galvivo.ui.cache

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.json.JSONObject

class Request(

        var url: String,
        var method: MethodType = MethodType.POST,
        var header: MutableMap<String, String> = mutableMapOf(),
        var contentType: ContentType = ContentType.TEXT_HTML,
        var body: ByteArray = ByteArray(0),
        var readTimeoutSeconds: Int = 30,
        var connectTimeoutSeconds: Int = 30

) {

    constructor( url: String, body: ByteArray ) : this( url = url, method = MethodType.POST, body = body )

    constructor( url: String, method: MethodType ) : this( url = url, method = method, body = ByteArray(0) )

    /**
     * Starts with an empty URL, so url must be set before sync; otherwise URL("") throws
     * MalformedURLException and the result is InvalidParameters.
     */
    constructor() : this( "" )

    /**
     * 用于打印请求Body日志，可人类看懂！
     */
    var logBody: String? = null
        set(value) { field = value }
        get() = field?.takeIf { it.isNotBlank() } ?: try {
            // Non-blank text that was set explicitly wins. Otherwise the body is pretty-printed as
            // a JSON object with an indent of 4, falling back to raw UTF-8 text, which includes
            // JSON arrays.
            JSONObject( String( body, Charsets.UTF_8 ) ).toString(4)
        } catch ( e :Exception ) {
            String( body, Charsets.UTF_8 )
        }

    /**
     * The choice between '?' and '&' depends only on this flag, not on whether url already
     * contains a query.
     */
    private var isUrlParamFirst = true
    /**
     * [URL编码了的键值对] 连接 [url?]
     */
    @Throws(UnsupportedEncodingException::class)
    fun addUrlParam( key: String, value: String ) {
        val encodedKey = URLEncoder.encode( key, Charsets.UTF_8.name() )
        val encodedValue = URLEncoder.encode( value, Charsets.UTF_8.name() )
        if ( isUrlParamFirst ) {
            isUrlParamFirst = false
            url = "$url?$encodedKey=$encodedValue"
        } else {
            url = "$url&$encodedKey=$encodedValue"
        }
    }

    enum class MethodType( val value: String ) {
        POST("POST"),
        GET("GET"),
        DELETE("DELETE"),
        PUT("PUT"),
    }

    /**
     * Each value is sent unchanged as the Content-Type header, so NONE sends the literal text
     * "none".
     */
    enum class ContentType( val value: String ) {
        TEXT_HTML( value="text/html" ),
        TEXT_PLAIN( value="text/plain" ),
        URL_ENCODING( value="application/x-www-form-urlencoded" ),
        JSON( value="application/json" ),
        GZIP( value="gzip" ),
        OCTET_STREAM( value="application/octet-stream" ),
        ALL( value="*/*" ),
        NONE( value="none" ),
    }


    override fun toString(): String {
        return "\n\n  [Request] : \nurl = $url\nmethod = $method\nreadTimeoutSeconds = $readTimeoutSeconds" +
                "\nconnectTimeoutSeconds = $connectTimeoutSeconds\nheader = $header" +
                "\ncontentType = $contentType\nhuman readable body = \n$logBody\n"
    }
}
