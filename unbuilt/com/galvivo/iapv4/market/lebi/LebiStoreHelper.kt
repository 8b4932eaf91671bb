/*
 * Talks to the Lebi store server for item listing, purchase, order verification, balance and a URL
 * blacklist. Each public call starts a new thread and builds a form body through
 * internalRequestNetwork, basePostBody and createSignString. It posts that body synchronously with
 * post, parses the JSON reply by its result_code, and hands the outcome to the listener on the
 * main thread through a Handler. Request bodies are signed with an MD5 hash over the sorted
 * parameters plus a fixed sign key. Account fields are read from HiveLifecycle at request time,
 * and failures travel as ResultAPI values, wrapped in IapException on the way up from the network
 * layer.
 */
package com.galvivo.iapv4.market.lebi

import android.os.Handler
import android.os.Looper
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.core.Network
import com.galvivo.core.Request
import com.galvivo.iapv4.IapException
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.standalone.HiveLifecycle
import java.io.IOException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.TreeMap
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no fields, so each call builds its own Handler, thread and parameter map, and overlapping
 * calls share no data.
 */
class LebiStoreHelper {
  /**
   * Returns the charge page URL straight from UrlManager without making any request.
   */
  fun getChargeUrl(): String {
    return UrlManager.LebiWeb.charge
  }

  /**
   * Fetches the store item list; on success the listener gets code 0 and a LebiStoreItemList,
   * otherwise a failure ResultAPI and null.
   */
  fun initialize(listener: (resultAPI: ResultAPI, lebiStoreItemList: LebiStoreItemList?) -> Unit) {
    LoggerImpl.d("[LebiStoreHelper] initialize")

    // The Handler targets the main looper, so the listener runs on the UI thread while the
    // blocking request runs on the worker thread below.
    val handler = Handler(Looper.getMainLooper())
    Thread {
      var resultAPI: ResultAPI
      var itemList: LebiStoreItemList? = null
      try {
        val body = internalRequestNetwork(
          REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_INITIALIZE,
          null
        )
        // A null body becomes an empty string, which JSONObject rejects with a JSONException, so
        // an empty reply is reported as the -5 JSON error.
        val json = JSONObject(body ?: "")
        val resultCode = json.getInt("result_code")
        // When result_msg is absent the default text is used, e.g. code 500 gives
        // "[LebiStoreHelper] initialize failed. Code: 500".
        val resultMsg = json.optString("result_msg", "[LebiStoreHelper] initialize failed. Code: $resultCode")
        // Only 200 counts as success; any other code maps to -8 IAPLebiInitializeNetworkError
        // carrying the server's message or the default one.
        if (resultCode == 200) {
          val itemsArray = json.getJSONArray("itemlist").toString()
          itemList = LebiStoreItemList(itemsArray)
          resultAPI = ResultAPI(0, ResultAPI.Code.Success, resultMsg)
          handler.post {
            listener(resultAPI, itemList)
          }
          // Returning here keeps the shared failure post at the end of the thread from calling the
          // listener a second time.
          return@Thread
        }
        else {
          LoggerImpl.w("[LebiStoreHelper] initialize failed: $resultCode")
          resultAPI = ResultAPI(
            -8,
            ResultAPI.Code.IAPLebiInitializeNetworkError,
            resultMsg
          )
        }
      } catch (e: IapException) {
        // The exception already carries the ResultAPI built by internalRequestNetwork, so it is
        // passed on unchanged.
        resultAPI = e.iapResult
        LoggerImpl.w("[LebiStoreHelper] initialize failed: $resultAPI")
      } catch (e: JSONException) {
        e.printStackTrace()
        resultAPI = ResultAPI(
          -5,
          ResultAPI.Code.IAPLebiInitializeJsonException,
          "[LebiStoreHelper] initialize failed: $e"
        )
        LoggerImpl.w("[LebiStoreHelper] initialize failed: $e")
      }

      // Every failure branch falls through to this single post, which always hands the listener a
      // null item list.
      handler.post {
        LoggerImpl.w("[LebiStoreHelper] initialize result: $resultAPI")
        listener(resultAPI, null)
      }
    }.start()
  }

  /**
   * Buys one item; pid, marketPid and iapPayload are echoed back to the listener unchanged
   * alongside the result and purchase info.
   */
  fun purchase(pid: String, marketPid: String, iapPayload: String? , listener: (resultAPI: ResultAPI, pid: String, marketPid: String, iapPayload: String?, lebiStorePurchaseInfo: LebiStorePurchaseInfo?) -> Unit) {
    LoggerImpl.d("[LebiStoreHelper] purchase")

    val handler = Handler(Looper.getMainLooper())
    Thread {
      var resultAPI: ResultAPI
      var purchaseInfo: LebiStorePurchaseInfo? = null

      val params = HashMap<String, String>()
      // Only the store item id is sent to the server; pid and iapPayload never leave the device
      // here.
      params["billitemid"] = marketPid
      try {
        val body = internalRequestNetwork(
          REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_PURCHASE,
          params
        )
        val json = JSONObject(body ?: "")
        val resultCode = json.getInt("result_code")
        val resultMsg = json.optString("result_msg", "[LebiStoreHelper] purchase failed. Code: $resultCode")
        if (resultCode == 200) {
          // purchase_info must be a JSON object; if it is missing, a JSONException is thrown and
          // lands in the general catch below.
          val purchaseInfoObj = json.getJSONObject("purchase_info")
          purchaseInfo = LebiStorePurchaseInfo(purchaseInfoObj.toString())
          resultAPI = ResultAPI(0, ResultAPI.Code.Success, resultMsg)
          handler.post {
            LoggerImpl.d("[LebiStoreHelper] LebiStoreHelper purchase successful")
            listener(resultAPI, pid, marketPid, iapPayload, purchaseInfo)
          }
          return@Thread
        }
        else {
          LoggerImpl.w("[LebiStoreHelper] purchase failed: $resultCode")
          resultAPI = ResultAPI(
            -8,
            ResultAPI.Code.IAPLebiPurchaseNetworkError,
            resultMsg
          )
        }
      } catch (e: IapException) {
        resultAPI = e.iapResult
        LoggerImpl.w("[LebiStoreHelper] purchase failed: $resultAPI")
      } catch (e: Exception) {
        // Unlike initialize and balance, any exception other than IapException lands here, not
        // just JSON errors, and is reported as IAPLebiPurchaseJsonException with code -5.
        resultAPI = ResultAPI(
          -5,
          ResultAPI.Code.IAPLebiPurchaseJsonException,
          "[LebiStoreHelper] purchase failed: $e"
        )
        LoggerImpl.w("[LebiStoreHelper] purchase failed: $e")
      }

      handler.post {
        LoggerImpl.w("[LebiStoreHelper] purchase result: $resultAPI")
        listener(resultAPI, pid, marketPid, iapPayload, null)
      }
    }.start()
  }

  /**
   * Checks an order by trade number; unlike the other calls, the listener's ResultAPI may be null.
   */
  fun verifyOrder(tradeNo: Long, listener: (resultAPI: ResultAPI?, lebiStorePurchaseInfo: LebiStorePurchaseInfo?) -> Unit) {
    LoggerImpl.d("[LebiStoreHelper] verifyOrder")

    val handler = Handler(Looper.getMainLooper())
    Thread {
      var resultAPI: ResultAPI? = null
      var purchaseInfo: LebiStorePurchaseInfo? = null
      var body: String? = null

      val params = HashMap<String, String>()
      // The trade number is sent as its decimal text, e.g. 1234567L becomes "1234567".
      params["tradeno"] = tradeNo.toString()
      try {
        body = internalRequestNetwork(
          REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_VERIFYORDER,
          params
        )
      } catch (e: IapException) {
        resultAPI = e.iapResult
      }

      // Parsing runs only when the request threw nothing and returned text. A blank body with no
      // exception leaves resultAPI null, so the listener receives (null, null).
      if (resultAPI == null && !body.isNullOrBlank()) {
        try {
          val json = JSONObject(body)
          val result_code = json.getInt("result_code")
          val result_msg = json.optString("result_msg", "[LebiStoreHelper] verifyOrder failed. Code: $result_code")
          if (result_code == 200) {
            // This reply carries the order under orderInfo, while purchase reads purchase_info;
            // both are parsed into LebiStorePurchaseInfo.
            val itemsArray = json.getJSONObject("orderInfo")
            purchaseInfo = LebiStorePurchaseInfo(itemsArray.toString())
            resultAPI = ResultAPI(0, ResultAPI.Code.Success, result_msg)
            LoggerImpl.d("[LebiStoreHelper] verifyOrder successful")
            handler.post {
              listener(resultAPI, purchaseInfo)
            }
            return@Thread
          }
          else {
            LoggerImpl.w("[LebiStoreHelper] verifyOrder failed: $result_code")
            resultAPI = ResultAPI(-8, ResultAPI.Code.IAPLebiVerifyOrderNetworkError, result_msg)
          }
        } catch (e: JSONException) {
          LoggerImpl.w("[LebiStoreHelper] verifyOrder failed: $e")
          resultAPI = ResultAPI(
            -5,
            ResultAPI.Code.IAPLebiVerifyOrderJsonException,
            "[LebiStoreHelper] verifyOrder failed: $e"
          )
        }
      }
      else {
        LoggerImpl.w("[LebiStoreHelper] verifyOrder failed: $resultAPI")
      }

      handler.post {
        LoggerImpl.w("[LebiStoreHelper] verifyOrder result: $resultAPI")
        listener(resultAPI, null)
      }
    }.start()
  }

  /**
   * Queries the account's Lebi balance; success yields code 0 and a LebiStoreBalance, while
   * failure yields a ResultAPI and null.
   */
  fun balance(listener: (resultAPI: ResultAPI, lebiStoreBalance: LebiStoreBalance?) -> Unit) {
    LoggerImpl.d("[LebiStoreHelper] balance")

    val handler = Handler(Looper.getMainLooper())
    Thread {
      var resultAPI: ResultAPI
      var lebiBalance: LebiStoreBalance? = null
      // The empty map is filled by basePostBody with the protocol, account, corp and sign fields.
      val params = HashMap<String, String>()
      try {
        val body = internalRequestNetwork(
          REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_BALANCE,
          params
        )
        val json = JSONObject(body ?: "")
        val resultCode = json.getInt("result_code")
        val resultMsg = json.optString("result_msg", "[LebiStoreHelper] balance failed. Code: $resultCode")
        if (resultCode == 200) {
          // balance must be a JSON object; if it is absent, the JSONException is reported as -5
          // IAPLebiBalanceParamJsonException.
          val balanceJsonStr = json.getJSONObject("balance").toString()

          lebiBalance = LebiStoreBalance(balanceJsonStr)
          LoggerImpl.dL("[LebiStoreHelper] LebiBalance: $lebiBalance")
          LoggerImpl.dR("[LebiStoreHelper] LebiBalance: ")
          LoggerImpl.d("[LebiStoreHelper] LebiStoreHelper balance successful")
          resultAPI = ResultAPI(0, ResultAPI.Code.Success, resultMsg)
          handler.post {
            listener(resultAPI, lebiBalance)
          }
          return@Thread
        }
        else {
          LoggerImpl.w("[LebiStoreHelper] balance failed: $resultCode")
          resultAPI = ResultAPI(
            -8,
            ResultAPI.Code.IAPLebiBalanceNetworkError,
            resultMsg
          )
        }
      } catch (e: IapException) {
        resultAPI = e.iapResult
        LoggerImpl.w("[LebiStoreHelper] balance failed: $resultAPI")
      } catch (e: JSONException) {
        resultAPI = ResultAPI(
          -5,
          ResultAPI.Code.IAPLebiBalanceParamJsonException,
          "[LebiStoreHelper] balance failed: $e"
        )
        LoggerImpl.w("[LebiStoreHelper] balance failed: $e")
      }

      handler.post {
        LoggerImpl.w("[LebiStoreHelper] balance result: $resultAPI")
        listener(resultAPI, null)
      }
    }.start()
  }

  /**
   * Collects URLs the server lists as blocked. Failures are only logged, and the listener still
   * gets the list, whether empty or partly filled, so an error cannot be told apart from an empty
   * blacklist.
   */
  fun requestBlackListScheme(listener: (blackList: ArrayList<String>) -> Unit) {
    LoggerImpl.d("[LebiStoreHelper] requestBlackListScheme")

    val handler = Handler(Looper.getMainLooper())
    Thread {
      val params = HashMap<String, String>()
      // The list is created before the request so that every path, including exceptions thrown
      // mid-loop, posts whatever was gathered.
      val blackList = ArrayList<String>()
      try {
        val body = internalRequestNetwork(
          REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_BLACKLIST,
          params
        )
        val json = JSONObject(body ?: "")
        val resultCode = json.getInt("result_code")
        if (resultCode == 200) {
          LoggerImpl.d("[LebiStoreHelper] requestBlackListScheme success")
          val array = json.getJSONArray("blacklist")
          if (array.length() > 0) {
            for (i in 0..<array.length()) {
              val item = array.getJSONObject(i)
              // optString returns an empty string for an entry without url, and that empty string
              // is still added to the list.
              val url = item.optString("url")
              blackList.add(url)
            }
          }
        }
        else {
          LoggerImpl.w("[LebiStoreHelper] requestBlackListScheme failed: $resultCode")
        }
      } catch (e: IapException) {
        LoggerImpl.w("[LebiStoreHelper] requestBlackListScheme failed: $e")
      } catch (e: JSONException) {
        LoggerImpl.w("[LebiStoreHelper] requestBlackListScheme failed: $e")
      }

      handler.post {
        listener(blackList)
      }
    }.start()
  }

  /**
   * Builds, signs and posts a request, then returns the raw reply text or throws IapException
   * carrying a mapped ResultAPI.
   */
  private fun internalRequestNetwork(requestType: REQUEST_LEBISTORE_NETWORK_API, params: MutableMap<String, String>?): String? {
    LoggerImpl.iL("[LebiStoreHelper] internalRequestNetwork: " + requestType + ", params: " + params)
    LoggerImpl.iR("[LebiStoreHelper] internalRequestNetwork: " + requestType + ", params: ")
    var body: String? = null
    var resultAPI: ResultAPI? = null
    try {
      // basePostBody runs inside this try, so its exceptions are mapped here as well: JSON and
      // argument errors become -1, IOException becomes -5, and anything else becomes -99
      // CommonUnknown.
      body = post(basePostBody(requestType, params))
    } catch (e: JSONException) {
      LoggerImpl.w("[LebiStoreHelper] post JSONException: $e")
      resultAPI = ResultAPI(-1, ResultAPI.Code.IAPLebiInternalRequestException, e.toString())
    } catch (e: IllegalArgumentException) {
      LoggerImpl.w("[LebiStoreHelper] post IllegalArgumentException: $e")
      resultAPI = ResultAPI(-1, ResultAPI.Code.IAPLebiInternalRequestException, e.toString())
    } catch (e: IOException) {
      LoggerImpl.w("[LebiStoreHelper] post IOException: $e")
      resultAPI = ResultAPI(-5, ResultAPI.Code.IAPLebiInternalRequestException, e.toString())
    } catch (e: Exception) {
      LoggerImpl.w("[LebiStoreHelper] post Exception: $e")
      resultAPI = ResultAPI(-99, ResultAPI.Code.CommonUnknown, e.toString())
    }

    // Each mapped failure is rethrown as one exception type, so callers can handle every
    // network-layer error in a single catch.
    if (resultAPI != null) {
      throw IapException(resultAPI)
    }

    return body
  }

  /**
   * Writes into the caller's map when one is given, so each request must pass a fresh map.
   */
  private fun basePostBody(requestType: REQUEST_LEBISTORE_NETWORK_API, params: MutableMap<String, String>?): Map<String, String> {
    val postBody = params ?: HashMap()
    LoggerImpl.i("[LebiStoreHelper] basePostBody")
    // protocol is set first; the same URL serves every request, so this field alone tells the
    // server which operation to run.
    postBody["protocol"] = requestType.value
    when (requestType) {
      REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_BALANCE,
      REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_INITIALIZE,
      REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_PURCHASE,
      REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_VERIFYORDER -> {
        val account = HiveLifecycle.getAccount()
        val uid = account.uid
        val uidSession = account.uidSession
        val vid = account.vid
        val accessToken = account.accessToken
        // uid and session_hive are sent only as a pair, and only when both are non-blank. vid,
        // vidType and session_lc follow the same rule with accessToken, and vidType defaults to
        // "v4".
        if (!uid.isNullOrBlank() && !uidSession.isNullOrBlank()) {
          postBody["uid"] = uid
          postBody["session_hive"] = uidSession
        }
        if (!vid.isNullOrBlank() && !accessToken.isNullOrBlank()) {
          postBody["vid"] = vid
          postBody["vidType"] = account.vidType ?: "v4"
          postBody["session_lc"] = accessToken
        }

        // A blank device id is treated like a missing one and is left out of the body.
        val did = account.did?.takeIf { it.isNotBlank() }
        if (did != null) {
          postBody["did"] = did
        }
      }
      REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_BLACKLIST -> {
        // 계정 정보 없이 요청
      }
    }

    // Protocol-specific extras: initialize adds the app id and purchase adds a fixed trade_code.
    when (requestType) {
      REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_INITIALIZE -> {
        postBody["appid"] = Configuration.getAppId()
      }
      REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_PURCHASE -> {
        postBody["trade_code"] = "03"
      }
      REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_BALANCE,
      REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_VERIFYORDER -> {
        // 추가 파라미터 없음
      }
      REQUEST_LEBISTORE_NETWORK_API.REQUEST_LEBISTORE_API_BLACKLIST -> {
        // 추가 파라미터 없음
      }
      else -> {
        throw Exception("invalid lebi protocol.")
      }
    }

    // sign is computed after every other field, corp included, has been set, and is added last so
    // it never covers itself; any field added after this point would go unsigned.
    postBody["corp"] = "c2s"
    postBody["sign"] = createSignString(postBody)
    LoggerImpl.iL("[LebiStoreHelper] basePostBody params: ${postBody.keys}")
    LoggerImpl.iR("[LebiStoreHelper] basePostBody params: ")
    return postBody
  }

  /**
   * Builds the request signature. Entries are sorted by key and joined as key=value with '&', then
   * "&key=" and the sign key are appended, and the result is hashed. For example, keys corp, did,
   * protocol and uid give "corp=..&did=..&protocol=..&uid=..&key=" followed by the sign key.
   */
  private fun createSignString(params: Map<String, String>): String {
    LoggerImpl.i("[LebiStoreHelper] createSignString")
    // TreeMap orders keys by case-sensitive String comparison, so the server must rebuild the same
    // order to check the hash.
    val treeMap = TreeMap<String, String>(params)
    val builder = StringBuilder()
    val iterator = treeMap.entries.iterator()
    while (iterator.hasNext()) {
      val (key, value) = iterator.next()
      builder.append(key).append('=').append(value)
      if (iterator.hasNext()) {
        builder.append('&')
      }
    }

    builder.append("&key=").append("YOUR_LEBI_SIGN_KEY")
    val charCode = Charset.forName("UTF-8")
    val toSignString = builder.toString().toByteArray(charCode)

    // Yields the MD5 digest as lowercase hex, or an empty string if MD5 is unavailable.
    val createHashString = createHash("MD5", toSignString)
    return createHashString
  }

  /**
   * Each value is what basePostBody writes into the protocol field; the enum is private, so only
   * this class builds requests with it.
   */
  private enum class REQUEST_LEBISTORE_NETWORK_API(val value: String) {
    REQUEST_LEBISTORE_API_INITIALIZE("item_info"),
    REQUEST_LEBISTORE_API_PURCHASE("purchase"),
    REQUEST_LEBISTORE_API_BALANCE("balance_inquiry"),
    REQUEST_LEBISTORE_API_VERIFYORDER("VerifyOrder"),
    REQUEST_LEBISTORE_API_BLACKLIST("black_list")
  }

  /**
   * Returns lowercase hex with two characters per byte, e.g. bytes 0x0a and 0xff give "0aff", so
   * an MD5 result is 32 characters. If the algorithm is unknown, the digest stays null and an
   * empty string is returned.
   */
  private fun createHash(algorithm: String, data: ByteArray): String {
    LoggerImpl.i("[LebiStoreHelper] createHash")
    var messageDigest: MessageDigest? = null
    try {
      messageDigest = MessageDigest.getInstance(algorithm)
    } catch (e: NoSuchAlgorithmException) {
      e.printStackTrace()
    }
    messageDigest?.update(data)
    val byteData = messageDigest?.digest()
    var hexString = ""
    byteData?.also { hexString = it.joinToString("") { byte -> "%02x".format(byte) } }
    return hexString
  }

  @Suppress("LongMethod")
  private fun post(params: Map<String, String>?): String {
    // A null map raises IllegalArgumentException, which internalRequestNetwork maps to code -1.
    params ?: throw IllegalArgumentException("[LebiStoreHelper] invalid params: (null)")

    val url = UrlManager.LebiApiV2.purchase

    // The body uses the same sorted key=value&... form as the signing string, without the key
    // suffix and now including sign.
    val treeMap = TreeMap<String, String>(params)
    val builder = StringBuilder()
    val iterator = treeMap.entries.iterator()
    while (iterator.hasNext()) {
      val (key, value) = iterator.next()
      builder.append(key).append('=').append(value)
      if (iterator.hasNext()) {
        builder.append('&')
      }
    }

    val paramsString = builder.toString()

    LoggerImpl.dL("[LebiStoreHelper] Posting to $url")
    LoggerImpl.dR("[LebiStoreHelper] Posting")

    val request = Request(url, paramsString.toByteArray(Charsets.UTF_8))
    request.header["Content-Type"] = "${Request.ContentType.URL_ENCODING.value};charset=UTF-8"
    request.header["Accept"] = Request.ContentType.JSON.value

    // Network.sync blocks until the reply arrives, which is why every public method calls it from
    // its own thread.
    val response = Network.sync(request)
    // Any unsuccessful response is thrown as an IapException carrying -5 IAPLebiPostException.
    if (!response.isSuccess) {
      LoggerImpl.w("[LebiStoreHelper] post Exception: bad response")
      throw IapException(
        -5,
        ResultAPI.Code.IAPLebiPostException,
        "[LebiStoreHelper] post Exception: bad response"
      )
    }

    // Null content yields an empty string, which callers then fail to parse and report as a JSON
    // error.
    val resultString = response.content?.toString(Charsets.UTF_8) ?: ""
    return resultString
  }
}
