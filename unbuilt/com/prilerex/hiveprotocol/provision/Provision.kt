/*
 * Wraps each provision call in a signed, encrypted envelope and unwraps the reply. toCoreRequest
 * serializes jsonBody and puts the SHA-256 hex of that plaintext in the SIGNATURE header. It then
 * replaces the body with Base64 AES-128 ciphertext, keyed from the TIMESTAMP header.
 * ProvisionResponse reverses this using the reply's own headers, then reads result_code and
 * result_msg. Subclasses set the URL before calling super.toCoreRequest.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Crypto.CryptoType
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

/**
 * Provision
 */
open class Provision : ProtocolRequest() {
    /**
     * CoreRequest 생성
     */
    internal override fun toCoreRequest(): Request {
        // putCI must run before serialization, or its fields would be left out of both the
        // signature and the ciphertext.
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        //sign
        val ts = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header.put("TIMESTAMP", ts)
        // The signature covers the plaintext body, so it has to be taken before the body is
        // replaced by ciphertext below.
        Crypto.sha256(coreRequest.body)?.toHexString()?.let {
            coreRequest.header.put("SIGNATURE", it)
        }
        //암호화
        coreRequest.header.put("ISCRYPT", "1")
        // The key is the first 16 hex characters of SHA-256 over the timestamp text. The 64 hex
        // characters are cut to 16, which gives 16 UTF-8 bytes, the 128-bit AES key size.
        Crypto.encrypt(
            CryptoType.AES128,
            Crypto.sha256(ts.toByteArray(Charsets.UTF_8))?.toHexString()
                ?.substring(0, 16)?.toByteArray(Charsets.UTF_8), coreRequest.body
        )?.toBase64Encode()?.let {
            coreRequest.body = it
        }
        return super.toCoreRequest()
    }

    /**
     * 응답 처리 - 하위 클래스에서 재정의
     */
    internal override fun toResponse(coreResponse: Response) {
    }

    /**
     * Provision 응답
     *
     * @constructor
     *
     * @param coreResponse Response
     */
    open class ProvisionResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * 결과 코드 - 0이면 성공
         */
        var resultCode = -1

        /**
         * 결과 메시지 - 예외 발생 시 예외 내용
         */
        var resultMsg = ""

        init {
            if (coreResponse.isSuccess) {
                try {
                    //복호화
                    val ts = coreResponse.header["TIMESTAMP"] as String?
                    val signature = coreResponse.header["SIGNATURE"] as String?
                    val key = Crypto.sha256(ts?.toByteArray(charset = Charsets.UTF_8))
                        ?.toHexString()?.substring(0, 16)
                        ?.toByteArray(Charsets.UTF_8)
                    // The reply key is derived from its TIMESTAMP header exactly as in
                    // toCoreRequest. The decrypted bytes are accepted only when their SHA-256 hex
                    // equals the SIGNATURE header; on a mismatch the core result becomes
                    // DecryptionFailed.
                    val decryptedData = coreResponse.content?.toBase64Decode()?.let { encryptData ->
                        Crypto.decrypt(
                            type = CryptoType.AES128,
                            key = key,
                            encryptData = encryptData
                        )
                    }
                    if (decryptedData != null) {
                        val tempSign =
                            Crypto.sha256(decryptedData)?.toHexString()
                        if (signature == tempSign) {
                            contentString = String(decryptedData, Charsets.UTF_8)
                        } else {
                            coreResponse.result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                        }
                    }
                    //result_code
                    resultCode = contentJSONObject.getInt("result_code")
                    //result_msg
                    resultMsg = contentJSONObject.optString("result_msg")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }

        /**
         * 응답 성공 판별
         * 각 응답 단위에 맞게 재정의
         *
         * @return 성공 or 실패
         */
        public override val isSuccess: Boolean
            get() {
                // Any resultCode other than 0, including the default -1, counts as failure.
                return resultCode == 0
            }
    }
}
