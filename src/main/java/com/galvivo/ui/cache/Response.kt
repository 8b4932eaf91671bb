/*
 * Holds what Network.sync learned about one Request: the status, the first value of each response
 * header, the raw body and a Result with a code and message. Success is decided by the Result, not
 * by the HTTP status. logContent gives a readable body and logs the whole response the first time
 * it is assigned.
 */
package com.galvivo.ui.cache

import com.galvivo.ui.Logger
import org.json.JSONObject

open class Response(

        var httpStatusCode: Int = 0,
        var header: MutableMap<String, String> = mutableMapOf(),
        var content: ByteArray? = null,

        var request: Request,
        var result: Result

) {

    /**
     * The copy shares the same header map, content array, request and result objects as the
     * source.
     */
    constructor( response: Response )  :
    this( response.httpStatusCode , response.header, response.content, response.request, response.result )

    /**
     * 主要是用给日志优化的
     */
    private var isPrintedLogContent = false

    /**
     * 主要是用给日志优化的
     */
    var logContent: String? = null
        set(value) {
            field = value
            // Only the first assignment passes toString to Logger.vL; later assignments only store
            // the value.
            if ( ! isPrintedLogContent ) {
                Logger.vL( "$this" )
                isPrintedLogContent = true
            }
        }
        get() {
            // The local copy lets the null check below smart-cast.
            val fieldLogContent = field //提取到本函数体局部变量中，只在这里求值，在下面的判断语境中是永远不变的，也可以说是稳定的。
            return when {
                // When the stored value is blank or unset, the content is used instead:
                // pretty-printed when it parses as a JSON object, otherwise plain UTF-8. Null
                // content gives null.
                fieldLogContent.isNullOrBlank() -> {
                    if ( this.content == null ) {
                        null
                    } else {
                        //优化人类可读性的原因
                        try {
                            JSONObject( String( this.content!!, Charsets.UTF_8 )).toString(4)
                        } catch ( e: Exception ) {
                            String( this.content!!, Charsets.UTF_8 )
                        }
                    }
                }
                else -> {
                    fieldLogContent
                }
            }
        }


    open fun isSuccess() : Boolean {
        return this.result.isSuccess()
    }
    open fun isFailure() : Boolean {
        // Calls isSuccess, so it follows any subclass override.
        return ! isSuccess()
    }

    override fun toString(): String {
        return "\n\n  [Response] : \nurl = ${request.url}\nresult = $result\nhttpStatusCode = $httpStatusCode" +
                "\nheader = $header\nhuman readable content = \n$logContent\n"
    }


}
