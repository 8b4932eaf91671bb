/*
 * Decides from a get_agreement response whether the agreement should be shown. The result is a
 * Triple of a result code (0, 1 or 2), the response itself and a Boolean flag. It stores
 * agreement_show in AuthImpl and returns 2 on a nonzero errno. Otherwise it branches on
 * agreement_show: a nonzero value compares the server agreement_version with the version saved for
 * the current country once the agreement has been checked, while zero reads push preferences from
 * agreement_scheme. Several branches modify the returned response (clearing agreement_url, zeroing
 * agreement_version) and AuthImpl.checkedAgreementVersion, so callers receive the altered object.
 */
package com.galvivo.auth

import android.net.Uri

import com.galvivo.Auth
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.StringUtil
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetAgreement
import com.galvivo.push.PushImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

/**
 * 약관 표시 여부 체크하기
 */
internal class DetermineAgreementShowing(
    private val responseGetAgreementData: GetAgreement.GetAgreementResponse?
) {

    /**
     * Results by path: an errno error gives (2, false); case 1-2 and a newer server version give
     * (0, false); a usable ex agreement (ex_show 1 with a non-blank ex_url) gives (0, true) with
     * agreement_url cleared; case 1 with a saved version gives (1, false); and the remaining paths
     * give (1, true).
     */
    suspend operator fun invoke(scope: CoroutineScope): Triple<Int, GetAgreement.GetAgreementResponse, Boolean> {

        LoggerImpl.i(Auth.TAG, "[determinAgreementShowing (initialize flow 4). 약관 노출 여부 판단]")

        //without a response the result is never delivered
        val getAgreementResponse = responseGetAgreementData ?: return suspendCancellableCoroutine { }
        // Stored before the errno check, so AuthImpl holds the server flag even when the response
        // reports an error.
        AuthImpl.agreementShowValue = getAgreementResponse.agreement_show

        if (getAgreementResponse.errno != 0) {
            LoggerImpl.i(Auth.TAG, "processAgreement, error (get_agreement response)")
            return Triple(2, getAgreementResponse, false)
        }

        // A nonzero show flag enters case 1; an ex-only agreement is handled in case 2.
        if (getAgreementResponse.agreement_show != 0) {
            LoggerImpl.i(Auth.TAG, "processAgreement, case 1")

            if (AuthImpl.isCheckedAgreement()) {
                LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1")

                //최신버전과 로컬버전을 비교하여 불일치 시: 약관 오픈(0)
                val countryCode = ConfigurationImpl.hiveCountry
                // A saved version of -1 skips the version comparison. Otherwise, for example,
                // saved 3 and server 4 reopens the agreement (case 1-1-1-1), while server 3 or
                // lower falls through to the ex agreement check.
                val savedVersion = AuthImpl.getAgreementVersionWithCountry(countryCode)

                if (savedVersion != -1) {
                    if (getAgreementResponse.agreement_version > savedVersion) {
                        LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-1-1")
                        // checkedAgreementVersion is updated only on the two paths that return 0
                        // without the ex agreement: this one and case 1-2.
                        AuthImpl.checkedAgreementVersion = getAgreementResponse.agreement_version
                        return Triple(0, getAgreementResponse, false)
                    } else {
                        //전자약관 확인은 했으나 최신버전확인이 안되거나 전자약관 노출이 필요한 경우 open
                        if (getAgreementResponse.agreement_ex_show == 1 && getAgreementResponse.agreement_ex_url.isNotBlank()) {
                            LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-1-2-1")
                            // Blanking agreement_url means the returned response carries only the
                            // ex agreement URL; the same pattern repeats in the other ex agreement
                            // branches.
                            getAgreementResponse.agreement_url = ""
                            return Triple(0, getAgreementResponse, true)
                        } else {
                            LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-1-2-2")
                            return Triple(1, getAgreementResponse, false)
                        }
                    }
                } else {
                    if (getAgreementResponse.agreement_ex_show == 1 && getAgreementResponse.agreement_ex_url.isNotBlank()) {
                        LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-2-1")
                        getAgreementResponse.agreement_url = ""
                        return Triple(0, getAgreementResponse, true)
                    } else {
                        LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-2-2")
                        // This is the only path that resets the stored agreement log property to
                        // an empty string.
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, "")
                        return Triple(1, getAgreementResponse, true)
                    }
                }
            } else {
                LoggerImpl.i(Auth.TAG, "processAgreement, case 1-2")
                AuthImpl.checkedAgreementVersion = getAgreementResponse.agreement_version
                return Triple(0, getAgreementResponse, false)
            }
        } else {
            LoggerImpl.i(Auth.TAG, "processAgreement, case 2")

            //전자약관의 푸시리스트를 파싱하여 푸쉬설정저장
            if (getAgreementResponse.agreement_scheme.isNotBlank()) {
                try {
                    val agreementParam =
                        Uri.parse(getAgreementResponse.agreement_scheme)
                            .getQueryParameter("agreement")
                    val paramJsonString = agreementParam?.toByteArray()?.let { StringUtil.toBase64Decode(it) }
                    // A missing parameter or a null decode result is turned into an exception so
                    // it shares the catch below; any parse failure is only logged, and the flow
                    // continues to the ex agreement check.
                    if (agreementParam == null || paramJsonString == null) {
                        throw Exception("agreement is null")
                    }

                    val paramJson = JSONObject(String(paramJsonString)).optJSONObject("item")

                    paramJson?.let {
                        if (it.has("push")) {
                            val isPush = it.optBoolean("push", false)
                            val isNightPush = it.optBoolean("night_push", false)
                            val remotePushObject = Push.RemotePush(isPush, isNightPush)
                            PushImpl.onAgreement(
                                false, remotePushObject
                            )
                        }
                    }
                } catch (e: Exception) {
                    LoggerImpl.w(Auth.TAG, "[initialize 3. processAgreement] agreement_scheme parsing failed. - $e")
                }
            }
            // Zeroed on every case 2 path, whether or not the push parsing succeeded, so the
            // returned response never carries the server version here.
            getAgreementResponse.agreement_version = 0
            //전자약관 show 값이 0이고 ex show가 1인경우 체크함수가 필요하다
            if (getAgreementResponse.agreement_ex_show == 1 && getAgreementResponse.agreement_ex_url.isNotBlank()) {
                //show agreement requred return value
                LoggerImpl.i(Auth.TAG, "processAgreement, case 2-1")
                getAgreementResponse.agreement_url = ""
                return Triple(0, getAgreementResponse, true)
            } else {
                LoggerImpl.i(Auth.TAG, "processAgreement, case 2-2 (IGNORE SHOW AGREE)")
                return Triple(1, getAgreementResponse, true)
            }
        }

    }

}
