/*
 * Turns the VK friends request result into a list of friend id strings and passes it, with a
 * ResultAPI, to the friends listener on the main thread through
 * AuthV4ProviderAdapter.mainThreadHandler; a failed request still calls the listener, with an
 * UNKNOWN result and an empty list.
 */
package com.galvivo.authv4.provider

import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.vk.api.sdk.VKApiCallback
import com.vk.sdk.api.friends.dto.FriendsGetFieldsResponse

private const val TAG = "VK"

/**
 * 내 친구 정보를 받아옴.
 */
internal class AuthV4ProviderVKFriendsCallback(
    private val listener: AuthV4ProviderAdapter.ProviderFriendsListener
) : VKApiCallback<FriendsGetFieldsResponse> {

    /**
     * The listener is called on failure too, so a caller waiting for friends gets an answer either
     * way, with an empty list.
     */
    override fun fail(error: Exception) {
        val message = "execute(FriendsService()) is failed. Exception: $error"
        LoggerImpl.w(TAG, message)
        AuthV4ProviderAdapter.mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4VKResponseFailGetFriends, message),
                ArrayList()
            )
        }
    }

    override fun success(result: FriendsGetFieldsResponse) {
        LoggerImpl.d(TAG, "execute(FriendsService()) is success. count: ${result.count} item.size: ${result.items.size}")
        val friendList: ArrayList<String> = ArrayList()
        // Each item's numeric id becomes a string in the order of result.items; result.count is
        // only logged, not used.
        result.items.forEach { friendList.add(it.id.toString()) }
        AuthV4ProviderAdapter.mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(),
                friendList
            )
        }
    }

}
