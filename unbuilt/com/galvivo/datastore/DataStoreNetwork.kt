/*
 * Builds and sends data store requests for reading by key, looking up a data key or user key, and
 * inserting key/value data, then turns their responses into ResultAPI values. Each request method
 * creates a Protocol for its response type, fills the shared post body through setBasePostBody,
 * adds its own parameters and suspends on request().
 */
package com.galvivo.datastore

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys.KEY_app_id
import com.prilerex.hivecore.HiveKeys.KEY_data
import com.prilerex.hivecore.HiveKeys.KEY_data_key
import com.prilerex.hivecore.HiveKeys.KEY_did
import com.prilerex.hivecore.HiveKeys.KEY_player_id
import com.prilerex.hivecore.HiveKeys.KEY_token
import com.prilerex.hivecore.HiveKeys.KEY_vid_type
import com.prilerex.hivecore.putCheck
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.datastore.DataStore
import com.prilerex.hiveprotocol.datastore.Get
import com.prilerex.hiveprotocol.datastore.GetDataKey
import com.prilerex.hiveprotocol.datastore.GetUserKey
import com.prilerex.hiveprotocol.datastore.Insert
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Companion.RESPONSE_FAIL
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

internal object DataStoreNetwork {

    /**
     * A successful response gives an empty ResultAPI. Otherwise HTTP 200 is judged by msgCode, and
     * any other status becomes a generic DataStoreResponseError.
     */
    fun DataStore.DataStoreResponse.resultApi(): ResultAPI {
        if (this.isSuccess()) {
            return ResultAPI()
        }

        var errCode: ResultAPI.Code
        var errMsg: String

        // HTTP 200일 때 msgCode로 결과 판단
        if (this.httpStatusCode == 200) {
            errCode = ResultAPI.Code.DataStoreResponseError
            errMsg = this.msg
            // msgCode 0 counts as success even when isSuccess() was false; codes 11, 12 and 13 get
            // specific error codes, and any other code keeps the generic code and the server
            // message.
            when (this.msgCode) {
                0 -> // 성공
                    return ResultAPI()

                11 -> // 데이터가 없습니다.
                    errCode = ResultAPI.Code.DataStoreNotExistKey
                12 -> // 콜럼이 없습니다.
                    errCode = ResultAPI.Code.DataStoreNotExistColumn
                13 -> // 검수중인 게임입니다.
                    errCode = ResultAPI.Code.DataStoreGameIsBeingInspected
                else -> {
                    errCode = ResultAPI.Code.DataStoreResponseError
                    errMsg = this.msg
                }
            }
            return ResultAPI(RESPONSE_FAIL, errCode, errMsg)
        }

        // HTTP 오류일 때
        errCode = ResultAPI.Code.DataStoreResponseError
        // For example, status 500 with msg "busy" gives the message "(500) busy".
        errMsg = "(${this.httpStatusCode}) ${this.msg}"
        return ResultAPI(RESPONSE_FAIL, errCode, errMsg)
    }

    suspend fun get(key: String): Get {
        return Protocol { Get::class.java.newInstance() }.run {
            // The common body is set before the data key, so the request carries the account
            // parameters and the public key.
            setBasePostBody()
            setParam(KEY_data_key, key)
            request()
        }
    }

    suspend fun getDataKey(key: String): GetDataKey {
        return Protocol { GetDataKey::class.java.newInstance() }.run {
            setBasePostBody()
            setParam(KEY_data_key, key)
            request()
        }
    }

    suspend fun getUserKey(): GetUserKey {
        return Protocol { GetUserKey::class.java.newInstance() }.run {
            setBasePostBody()
            request()
        }
    }

    suspend fun insert(data: Map<String, String>): Insert {
        // Each map entry is added to one JSON object through putCheck, and the object is sent as
        // the single KEY_data parameter.
        val datas = JSONObject().apply {
            data.forEach {
                putCheck(it.key, it.value)
            }
        }

        return Protocol { Insert::class.java.newInstance() }.run {
            setBasePostBody()
            setParam(KEY_data, datas)
            request()
        }
    }

    /**
     * Sets the public key and the account fields. The player id falls back from vid to uid, and
     * the token falls back from accessToken to uidSession. It returns the same Protocol so callers
     * can chain calls.
     */
    private suspend fun <T : DataStore> Protocol<T>.setBasePostBody(): Protocol<T> {
        protocol.publicKey = DataStoreImpl.getPublicKey()
        HiveLifecycle.account.let {
            this.setParam(KEY_player_id, it.vid ?: it.uid) // vid
            this.setParam(KEY_vid_type, it.vidType)
            this.setParam(KEY_app_id, Configuration.getAppId())
            this.setParam(KEY_did, it.did) // did
            this.setParam(KEY_token, it.accessToken ?: it.uidSession)
        }
        return this
    }

}
