/*
 * Handles the result of a VK user lookup. A failure or an empty list reports UNKNOWN with
 * AuthV4VKResponseFailUploadProfile to the optional listener on the main thread. Otherwise it
 * stores the first user's photo100 and nickname on AuthV4ProviderVK and hands the listener on to
 * AuthV4ProviderVK.getProfile. With a null listener, the error reports do nothing.
 */
package com.galvivo.authv4.provider

import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.vk.api.sdk.VKApiCallback
import com.vk.sdk.api.users.dto.UsersUserFull

private const val TAG = "VK"

/**
 * 프로필 조회 콜백.
 */
internal class AuthV4ProviderVKProfileCallback(private val listener:AuthV4ProviderAdapter.ProviderGetProfileListener?) :
    VKApiCallback<List<UsersUserFull>> {

    override fun fail(error: Exception) {
        val errorMessage = "execute(UsersServices()) is failed. Exception: $error"
        LoggerImpl.w(TAG, errorMessage)
        AuthV4ProviderAdapter.mainThreadHandler.post {
            listener?.onProviderGetProfileListener(
                ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4VKResponseFailUploadProfile, errorMessage)
            )
        }
    }

    override fun success(result: List<UsersUserFull>) {
        // An empty list counts as a failure, since the else branch reads result[0], which would
        // throw on an empty list.
        if (result.isEmpty()) {
            LoggerImpl.w(TAG, "execute(UsersServices()) is success. but result is empty.")
            AuthV4ProviderAdapter.mainThreadHandler.post {
                listener?.onProviderGetProfileListener(
                    ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4VKResponseFailUploadProfile, "execute(UsersServices()) is success. but result is empty.")
                )
            }
        } else {
            // 프로필 정보를 받아옴.
            LoggerImpl.d(TAG)
            // Only the first entry is used, and any others are ignored.
            AuthV4ProviderVK.userProfileImage = result[0].photo100  // 프로필 사진 100x100
            AuthV4ProviderVK.userName = result[0].nickname

            // getProfile is called only after userProfileImage and userName are set, and it gets
            // the same listener.
            AuthV4ProviderVK.getProfile(listener)
        }
    }
}
