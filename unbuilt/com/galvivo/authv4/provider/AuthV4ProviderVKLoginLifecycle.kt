/*
 * Runs the VK login as soon as the hosting activity is created and stores the token and user id on
 * AuthV4ProviderVK. It then reports the outcome to AuthV4ProviderVK.providerLoginListener through
 * AuthV4ProviderAdapter.toMainThread and finishes the activity. If the activity is destroyed
 * without this class having finished it, onDestroy reports a cancel instead. After each report the
 * listener is set to null, so a later path in this class passes null.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import com.vk.api.sdk.VK
import com.vk.api.sdk.auth.VKAuthenticationResult
import com.vk.api.sdk.auth.VKScope

private const val TAG = "VK"

/**
 * VK 로그인 화면의 Activity 생명주기 처리.
 */
class AuthV4ProviderVKLoginLifecycle : OnActivityLifecycle() {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // VK.login takes a ComponentActivity, so any other activity type gets no login attempt and
        // is simply finished.
        if (activity is ComponentActivity) {
            // The launch call below asks for the friends, wall, email and offline scopes in one
            // login.
            VK.login(activity) { result ->
                when (result) {
                    is VKAuthenticationResult.Success -> {
                        LoggerImpl.i(TAG, "login() is Success.")

                        // The token, user id, app id and logIn flag are all set before the
                        // listener is notified.
                        AuthV4ProviderVK.userToken = result.token.accessToken
                        AuthV4ProviderVK.getMyProviderInfo().providerUserId = result.token.userId.toString()
                        AuthV4ProviderVK.getMyProviderInfo().providerAppId = AuthV4ProviderVK.VK_ID
                        AuthV4ProviderVK.logIn = true
                        AuthV4ProviderAdapter.toMainThread(ResultAPI(), AuthV4ProviderVK.providerLoginListener) // 성공
                        // Cleared after the report so this listener is not reported to a second
                        // time.
                        AuthV4ProviderVK.providerLoginListener = null
                        activity.finish()
                    }
                    is VKAuthenticationResult.Failed -> {
                        val message = "login() is Failed. exception: ${result.exception}"
                        LoggerImpl.i(TAG, message)
                        AuthV4ProviderAdapter.toMainThread(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4VKResponseError,
                                message
                            ), AuthV4ProviderVK.providerLoginListener
                        ) // VK 응답 실패
                        // Same clearing as on success, so onDestroy or a later login does not
                        // reuse this listener.
                        AuthV4ProviderVK.providerLoginListener = null
                        activity.finish()
                    }
                }
            }.launch(arrayListOf(VKScope.FRIENDS, VKScope.WALL, VKScope.EMAIL, VKScope.OFFLINE))
        } else {
            activity.finish()
        }
    }

    override fun onDestroy(activity: Activity) {
        // A destroy without a finish from this class means no login result was delivered, so it is
        // reported as CANCELED with AuthV4VKCancelLogin.
        if (!isCalledFinish()) {
            AuthV4ProviderAdapter.toMainThread(
                ResultAPI(
                    ResultAPI.CANCELED,
                    ResultAPI.Code.AuthV4VKCancelLogin
                ), AuthV4ProviderVK.providerLoginListener
            ) // 로그인 결과 없이 종료되어 취소로 처리.
            AuthV4ProviderVK.providerLoginListener = null
        }
        super.onDestroy(activity)
    }
}
