/*
 * Wraps one ProtocolRequest and sends it either on the caller's thread or on a short-lived
 * HandlerThread that hands the filled request to a callback. setHeader and setParam forward to the
 * wrapped request and return this, so calls can be chained before request. Every send goes
 * innerRequest, then toCoreRequest, then mirrorUrl, then retryNetwork, then Network.sync, and the
 * Response is fed back into the same request object through toResponse. If the first response
 * fails, mirrorUrl sends the request once more to a mirror address from UrlManager. When
 * retryNetwork is true, each attempt is also raced against a copy started 5 seconds later on a
 * second thread.
 */
package com.prilerex.hiveprotocol

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result

class Protocol<T : ProtocolRequest>(createT: () -> T) {

    companion object {
        /**
         * Lets callers write Protocol<X>() for a subclass with an accessible no-argument
         * constructor; newInstance builds it reflectively and throws if that constructor is
         * missing.
         */
        inline operator fun <reified T: ProtocolRequest> invoke() = Protocol { T::class.java.newInstance() }
    }

    private val protocolRequest: T = createT()
    val protocol get() = protocolRequest

    /**
     * Copied from Configuration once, when this object is built; later changes to Configuration do
     * not reach existing instances.
     */
    var retryNetwork: Boolean = Configuration.retryNetwork   // true: 같은 URL 2번 시도

    fun setHeader(key: HiveKeys, value: String) = this.apply { protocolRequest.setHeader(key, value) }
    fun setHeader(name: String, value: String) = this.apply { protocolRequest.setHeader(name, value) }
    fun setParam(key: HiveKeys, value: Any?) = this.apply { protocolRequest.setParam(key, value) }
    fun setParam(name: String, value: Any?) = this.apply { protocolRequest.setParam(name, value) }
    fun hasParam(key: HiveKeys) = protocolRequest.hasParam(key)
    fun hasParam(name: String) = protocolRequest.hasParam(name)
    fun isNull(key: HiveKeys) = protocolRequest.isNull(key)
    fun isNull(name: String) = protocolRequest.isNull(name)

    fun request(): T {
        return innerRequest()
    }

    fun request(callback: (T) -> Unit) {
        // Each call starts its own thread. The posted block runs the request and the callback on
        // that background thread, not on the main thread, and then quits the looper so the thread
        // ends.
        HandlerThread("ProtocolRequestThread_${hashCode()}").run {
            start()
            Handler(looper).post {
                callback(innerRequest())
                quit()
            }
        }
    }

    /**
     * Same as the callback form above, but it passes requestType and additionalData through to
     * toCoreRequest(requestType, additionalData).
     */
    fun request(requestType: Int, additionalData: String, callback: (T) -> Unit) {
        HandlerThread("ProtocolRequestThread_${hashCode()}").run {
            start()
            Handler(looper).post {
                callback(innerRequest(requestType, additionalData))
                quit()
            }
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    internal fun innerRequest(): T {
        // The same request object is returned, so callers read results from fields that a subclass
        // fills in toResponse, such as Agreement.response.
        protocolRequest.toResponse(mirrorUrl(protocolRequest.toCoreRequest()))
        return protocolRequest
    }

    @Suppress("MemberVisibilityCanBePrivate")
    internal fun innerRequest(requestType: Int, additionalData: String): T {
        protocolRequest.toResponse(mirrorUrl(protocolRequest.toCoreRequest(requestType, additionalData)))
        return protocolRequest
    }

    /**
     * Returns the first response if it succeeded. Otherwise, if UrlManager has a mirror for the
     * URL, it returns the second attempt's response whatever its outcome. With no mirror, the
     * failed first response is returned.
     */
    private fun mirrorUrl(coreRequest: Request): Response {
        val coreResponse = retryNetwork(coreRequest)
        if (coreResponse.isSuccess) return coreResponse

        val mirrorUrl = UrlManager.getMirrorUrl(coreRequest.url)
        mirrorUrl?.let {
            // coreRequest is the request object's own Request instance, so this URL change stays
            // in place after the call unless toCoreRequest resets the URL.
            coreRequest.url = mirrorUrl
            Logger.e("HIVEProtocol", "\n[HIVEProtocol] Mirror Url: $mirrorUrl")

            // The second log line is posted to the main looper only when logging is enabled.
            if(Logger.logEnable) {
                Handler(Looper.getMainLooper()).post {
                    Logger.e("HIVEProtocol", "Mirror Url: $mirrorUrl")
                }
            }

            return retryNetwork(coreRequest)
        }

        return coreResponse
    }

    private fun retryNetwork(coreRequest: Request): Response {
        return if (retryNetwork) {
            // Two loopers, A and B, are used. Each one quits itself after its attempt, and a
            // success on either side quits the other.
            val serverThread =
                RetryHandlerThread("httpRetryThread_${hashCode()}-A").apply { start() }
            val serverThread2 =
                RetryHandlerThread("httpRetryThread_${hashCode()}-B").apply { start() }

            // A runs at once. Quitting B's looper drops B's delayed post if it has not started
            // yet.
            Handler(serverThread.looper).post {
                val response = Network.sync(coreRequest)
                serverThread.response = response
                // a successful first attempt makes the delayed second attempt unnecessary
                if (response.isSuccess) serverThread2.quit()
                serverThread.quit()
            }
            // B runs 5000 ms later unless A has already succeeded. If A takes longer than that,
            // both calls run in parallel.
            Handler(serverThread2.looper).postDelayed(
                {
                    val response = Network.sync(coreRequest)
                    serverThread2.response = response
                    if (response.isSuccess) serverThread.quit()
                    serverThread2.quit()
                }, 5000
            )

            // Blocks the calling thread until both loopers have exited. The wait lasts until A
            // succeeds or, otherwise, until B's delayed attempt finishes.
            try {
                serverThread.join()
                serverThread2.join()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Picks A's response if it succeeded, else B's response with any outcome, else A's
            // failed response, else a Failed result when neither thread stored one.
            serverThread.response?.takeIf { it.isSuccess } ?: serverThread2.response ?: serverThread.response ?: Response(
                request = coreRequest,
                result = Result(Result.Code.Failed)
            )
        }
        else {
            Network.sync(coreRequest)
        }
    }

    /**
     * Each thread writes response on its own looper, and the value is read only after join.
     */
    inner class RetryHandlerThread(name: String) : HandlerThread(name) {
        var response: Response? = null
    }

    override fun toString(): String {
        return protocolRequest.toString()
    }
}
