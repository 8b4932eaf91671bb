/*
 * Base for active-user requests. Before sending, it applies putCI to the JSON body, adds a
 * timestamp header and an MD5 auth-key header, then AES-128 encrypts and Base64-encodes the body
 * with a key derived from the timestamp. ActiveUserResponse reverses this using the timestamp and
 * auth key found in the response headers. It checks the MD5 of the decrypted bytes and then reads
 * errno and error from the JSON. Subclasses set the URL and override toResponse.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hivecore.StringUtil.toBase64Decode
import com.prilerex.hivecore.StringUtil.toBase64Encode
import com.prilerex.hivecore.StringUtil.toHexString
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.ProtocolResponse
import kotlin.text.Charsets

open class ActiveUser : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        jsonBody.putCI()

        coreRequest.body = jsonBody.toString().toByteArray()

        // Encode Headers
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header.put("REQ-TIMESTAMP", timestamp)

        // The auth key is the hex MD5 of the plaintext body, computed before encryption replaces
        // that body.
        Crypto.md5(coreRequest.body)?.toHexString()?.let {
            coreRequest.header.put("REQ-AUTHKEY", it)
        }

        // Encrypt Body
        val md5 = Crypto.md5(timestamp.toByteArray())?.toHexString()
        // The key is the first 16 characters of the hex MD5 of the seconds timestamp, taken as
        // ASCII bytes, which gives the 16 bytes AES-128 needs.
        var key: ByteArray? = null
        md5?.let {
            key = it.substring(0, 16).toByteArray()
        }
        // If encryption or Base64 encoding returns null, the body stays as the plaintext JSON
        // bytes.
        Crypto.encrypt(Crypto.CryptoType.AES128, key, coreRequest.body)?.let {
            coreRequest.body =
                it.toBase64Encode() ?: return@let // Base64 Encoding data
        }

        // The base then writes logBody from the JSON, so the log shows the plaintext rather than
        // the encrypted body.
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // ActiveUserResponse로 변환하는 과정
        // protocol에서 사용시 상속받은 클래스에서 작성해주어야 함.
    }

    /**
     * errno starts at -1, so a failed core response leaves isSuccess false.
     */
    open class ActiveUserResponse(coreResponse: Response): ProtocolResponse(coreResponse) {
        var errno: Int = -1
        var error: String = ""

        init {
            try {
                if(coreResponse.isSuccess) {

                    // Decrypt Body
                    val timestamp = coreResponse.header.get("REQ-TIMESTAMP") as String?
                    val reqAuthKey = coreResponse.header.get("REQ-AUTHKEY") as String?

                    val md5 = Crypto.md5(timestamp?.toByteArray())?.toHexString()
                    var key: ByteArray? = null
                    md5?.let {
                        key = it.substring(0, 16).toByteArray()
                    }

                    // If the MD5 check fails, the content stays as the Base64 text. That text does
                    // not parse as a JSON object, so getInt below throws and the catch sets errno
                    // to -1.
                    coreResponse.content?.let {
                        val base64Decode = it.toBase64Decode()
                        base64Decode?.let {
                            Crypto.decrypt(Crypto.CryptoType.AES128, key, base64Decode)?.let {
                                val md5 = Crypto.md5(it)?.toHexString()
                                if(reqAuthKey == md5) {
                                    setContentString(it.toString(Charsets.UTF_8))
                                }
                                else {
                                    coreResponse.result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                                }
                            }
                        }
                    }

                    // getInt throws when errno is missing, and the catch then records the
                    // exception text in error.
                    errno = contentJSONObject.getInt("errno")
                    error = contentJSONObject.optString("error")
                }
            }
            catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errno = -1
                error = "[Exception] ${e.toString()}"
            }
        }

        /**
         * Success depends only on errno, not on the core result. For example, errno 0 counts as
         * success and -1 as failure.
         */
        override val isSuccess get() = errno >= 0
    }
}
