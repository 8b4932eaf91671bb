/*
 * Builds the integration provision request and parses its reply into device and configuration
 * state. The fields are listed in jsonBody at construction, and toCoreRequest sets the endpoint
 * before Provision signs and encrypts the body. When a reply arrives, toResponse builds an
 * IntegrationResponse. Its base class decrypts and checks the payload before this class reads the
 * data object. Reading a successful reply also writes the country, timezone and mirror domain into
 * Configuration and UrlManager, so those globals change as a side effect of parsing.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * 인증 프로비젼닝
 */
class Integration : Provision() {
    /**
     * Only the endpoint is chosen here; the body is signed and encrypted in
     * Provision.toCoreRequest.
     */
    internal override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.integration
        return super.toCoreRequest()
    }

    /**
     * 응답 처리
     *
     * @param coreResponse Response
     */
    internal override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = IntegrationResponse(coreResponse)
    }

    /**
     * Set only by toResponse; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: IntegrationResponse
        private set

    /**
     * Integration 프로비전 응답
     *
     * @constructor
     *
     * @param coreResponse Response
     */
    class IntegrationResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        var did = ""

        /**
         * 하이브 국가
         */
        var hiveCountry = ""

        /**
         * 서버로부터 내려받은 타임존
         */
        var timezone: JSONObject? = null

        /**
         * 서버로부터 내려받은 점검정보
         */
        var maintenanceInfoJSONArray: JSONArray? = null

        /**
         * 서버로부터 내려받은 미러도메인
         */
        var mirrorDomainJSONObject: JSONObject? = null

        init {
            // isSuccess here means resultCode == 0. That value is already set, because the
            // ProvisionResponse initializer runs before this one.
            if (this.isSuccess) {
                try {
                    contentJSONObject.optJSONObject("data")?.let { dataJSONObject ->
                        did = dataJSONObject.optString("did")
                        // optString gives an empty string when hive_country is absent, and that
                        // empty value is still copied to Configuration.hiveCountry.
                        hiveCountry = dataJSONObject.optString("hive_country").also {
                            Configuration.hiveCountry = it
                        }
                        //timezone 세팅
                        timezone = dataJSONObject.optJSONObject("timezone")
                        // Configuration.timezone changes only when the reply carries a timezone
                        // object, so a reply without one keeps the previous value.
                        if (timezone != null) {
                            Configuration.timezone = timezone!!
                        }
                        //maintenance 알고 있기
                        maintenanceInfoJSONArray = dataJSONObject.optJSONArray("maintenance")
                        //미러 추가
                        mirrorDomainJSONObject = dataJSONObject.optJSONObject("mirror")
                        if (mirrorDomainJSONObject != null) {
                            UrlManager.setMirrorUrl(mirrorDomainJSONObject!!)
                        }
                    }
                } catch (ignore: Exception) {
                }
            }
        }
    }

    init {
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_device_country)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_app_version)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_advertising_id)
        jsonBody.put(HiveKeys.KEY_android_id)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_timezone_offset)
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_download)
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }
}
