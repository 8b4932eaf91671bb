/*
 * Wraps a ResultAPI in a throwable exception so in-app purchase failures keep their structured
 * result, and the exception message is always taken from that result's message.
 */
package com.galvivo.iapv4

import com.galvivo.ResultAPI

class IAPException @JvmOverloads internal constructor(result: ResultAPI, innerException: Exception? = null) :
    Exception(result.message, innerException) {

    var iapResult: ResultAPI = result
        internal set

    constructor(resultCode: Int, code: ResultAPI.Code, resultMsg: String) : this(
        ResultAPI(
            resultCode,
            code,
            resultMsg
        )
    )

    /**
     * With only an inner exception given, its toString() becomes the result message and so also
     * the exception message.
     */
    constructor(resultCode: Int, code: ResultAPI.Code, innerException: Exception) : this(
        ResultAPI(
            resultCode,
            code,
            innerException.toString()
        ), innerException
    )

    constructor(resultCode: Int, code: ResultAPI.Code, resultMsg: String, innerException: Exception) :
            this(
                ResultAPI(
                    resultCode,
                    code,
                    resultMsg
                ), innerException
            )
}
