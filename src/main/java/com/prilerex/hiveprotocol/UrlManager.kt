/*
 * Builds the endpoint URLs for each backend service in the configured deployment zone, and
 * rewrites a URL to a mirror host when a mirror table has been stored. Each nested object
 * implements Server with four hex-encoded base addresses; its server getter picks one by
 * Configuration.zone and decodes it with hexToStr, and the object's endpoint fields append a fixed
 * path to that base. Those fields are computed once, when the object is first accessed, so
 * Configuration.zone needs its final value before any endpoint object is touched. Mirror lookup
 * runs separately: setMirrorUrl keeps a JSON table as text in Configuration.mirrorUrl, and
 * getMirrorUrl parses it on every call and maps the host plus path of a URL to a replacement.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Configuration.ZoneType
import java.net.URL
import org.json.JSONObject

/**
 * Url Manager
 */
object UrlManager {
    /**
     * Keeps the table as JSON text, not as the object, so getMirrorUrl re-parses it on every
     * lookup. getMirrorUrl reads each key as host plus path and each value as the replacement
     * address without a scheme.
     */
    fun setMirrorUrl(mirrorServerDomains: JSONObject) {
        Configuration.mirrorUrl = mirrorServerDomains.toString()
    }

    // Returns the mirror address for host + path of the given url, or null if none is configured.
    fun getMirrorUrl(inputUrl: String): String? {
        // Stays null unless an exact key match is found, so a null or blank table, a malformed
        // table, a malformed URL and a missing entry all produce the same null result.
        var mirrorUrl: String? = null
        val customData = Configuration.mirrorUrl
        // A null or blank stored table skips parsing entirely; nothing is logged in that case.
        if (!customData.isNullOrBlank()) {
            try {
                val configJSON = JSONObject(customData)
                // java.net.URL throws MalformedURLException for a missing or unknown protocol,
                // which lands in the catch below and leaves the result null.
                val url = URL(inputUrl)
                // Port, query, fragment and user info are not part of the key. For an input with
                // host h and path /p the key is "h/p"; with no path component, the key is the host
                // alone.
                val key = url.host + url.path
                // Keys are compared exactly and case-sensitively, with no prefix or wildcard
                // matching. JSON object keys are unique, so at most one entry can match, and the
                // labeled break stops the scan once it does.
                s@for (mirrorKey in configJSON.keys()) {
                    if (mirrorKey == key) {
                        mirrorUrl = url.protocol + "://" + configJSON.getString(mirrorKey)
                        break@s
                    }
                }
            } catch (e: Exception) {
                // Failures are only printed, never rethrown, so a caller cannot tell a parse error
                // from a missing entry.
                e.printStackTrace()
            }
        }
        return mirrorUrl
    }

    /**
     * Supplies the zone switch shared by every service object below; an implementer only provides
     * the four encoded bases.
     */
    interface Server {
        // Hex-encoded base addresses per zone
        val dev: String
        val real: String
        val sandbox: String
        val test: String

        // Decoded base address for the configured zone
        val server: String
            get() {
                // Reads Configuration.zone on every call and decodes again each time. The when
                // covers every ZoneType, so adding a zone means adding a branch here and a
                // matching encoded property.
                return when (Configuration.zone) {
                    ZoneType.REAL -> hexToStr(real)
                    ZoneType.SANDBOX -> hexToStr(sandbox)
                    ZoneType.TEST -> hexToStr(test)
                    ZoneType.DEV -> hexToStr(dev)
                }
            }

        /**
         * Turns each pair of hex digits into one character whose code is that byte value. The
         * input must have even length and contain only hex digits; otherwise substring or toInt
         * throws, and no caller here catches it.
         */
        fun hexToStr(hex: String): String {
            var str = ""
            var i = 0
            while (i < hex.length) {
                // Example: "41" parses to 65 and becomes 'A'. Each byte becomes its own character,
                // so bytes are never combined into multi-byte characters.
                str += hex.substring(i, i + 2).toInt(16).toChar()
                i += 2
            }
            return str
        }
    }

    /**
     * Its nine endpoint fields all resolve to the same gateway address and differ only in name.
     */
    object ActiveUser : Server {
        override val real: String = "68747470733a2f2f616374697665757365722e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d616374697665757365722e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742e616374697665757365722e636f6d3275732e6e6574"
        override val dev: String = "687474703a2f2f6465762d616374697665757365722e636f6d3275732e6e6574"

        /**
         * The four overrides above are declared first because property initializers run in
         * declaration order. Reading server before they are set would pass an uninitialized value
         * to hexToStr. Each endpoint is fixed at the zone in force when ActiveUser is first
         * accessed.
         */
        val agreement: String = server + "/gateway.php"
        val download: String = server + "/gateway.php"
        val getAgreement: String = server + "/gateway.php"
        val getConfig: String = server + "/gateway.php"
        val getDid: String = server + "/gateway.php"
        val getNotice: String = server + "/gateway.php"
        val referrer: String = server + "/gateway.php"
        val sessionLog: String = server + "/gateway.php"
        val updateDid: String = server + "/gateway.php"
    }

    /**
     * adultCheck appends an API path; adultConfirm is the decoded base with a trailing slash.
     */
    object AdultConfirm : Server {
        override val real: String = "68747470733a2f2f6164756c742d617574682e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6164756c742d617574682e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6164756c742d617574682e636f6d3275732e6e6574"
        override val dev: String = "687474703a2f2f6465762d6164756c742d617574682e636f6d3275732e6e6574"

        val adultCheck: String = server + "/api/call"
        val adultConfirm: String = server + "/"
    }

    /**
     * Holds one endpoint; like every object here, it is computed once at first access.
     */
    object Analytics : Server {
        override val real: String = "68747470733a2f2f616e616c79746963732d6c6f672e77697468686976652e636f6d"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d616e616c79746963732d6c6f672e77697468686976652e636f6d"
        override val test: String = "687474703a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d"
        override val dev: String = "68747470733a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d"

        val analyticsLog: String = server + "/v1/recv"
    }

    /**
     * Holds fourteen endpoints, each a distinct path on one base, grouped under auth, player,
     * token, idp and view prefixes.
     */
    object AuthV4 : Server {
        override val real: String = "68747470733a2f2f617574682e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d617574682e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d617574682e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d617574682e7170796f752e636e"

        val blacklist: String = server + "/blacklist"
        val connect: String = server + "/auth/connect"
        val disconnect: String = server + "/auth/disconnect"
        val getIdpUid: String = server + "/player/get-idpuid"
        val getPolicy: String = server + "/player/get-policy"
        val getToken: String = server + "/token/get-token"
        val getUid: String = server + "/token/get-uid"
        val idp: String = server + "/idp"
        val selectIdp: String = server + "/auth/selectidp"
        val signIn: String = server + "/auth/signin"
        val signInIdp: String = server + "/auth/signinidp"
        val signInPlayer: String = server + "/auth/signinplayer"
        val viewIdp: String = server + "/view/idp"
        val viewSelectIdp: String = server + "/view/selectidp"
    }

    /**
     * CCU endpoint, resolved from this object's own bases; StandByCcu below appends the same path
     * to different bases.
     */
    object ActiveCcu : Server {
        override val real: String = "68747470733a2f2f616e616c79746963732d6363752e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d616e616c79746963732d6363752e7170796f752e636e"
        override val test: String = "68747470733a2f2f746573742d616e616c79746963732d6363752e7170796f752e636e"
        override val dev: String = ""
        val ccu: String = server + "/ccu"
    }

    /**
     * Appends the same "/ccu" path as ActiveCcu, so the two objects differ only in their encoded
     * bases.
     */
    object StandByCcu : Server {
        override val real: String = "68747470733a2f2f616e616c79746963732d6c6f672e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d616e616c79746963732d6c6f672e77697468686976652e636f6d"
        override val test: String = "68747470733a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d"
        override val dev: String = ""
        val ccu: String = server + "/ccu"
    }

    /**
     * inquiry is the decoded base followed by a slash, so it changes whenever the zone's base
     * does.
     */
    object CustomerCenter : Server {
        override val real: String = "68747470733a2f2f637573746f6d65722e7170796f752e636e2f696e7175697279"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d637573746f6d65722e7170796f752e636e2f696e7175697279"
        override val test: String = "68747470733a2f2f746573742d637573746f6d65722e7170796f752e636e2f696e7175697279"
        override val dev: String = "68747470733a2f2f206465762d637573746f6d65722e7170796f752e636e2f696e7175697279"
        val inquiry: String = server + "/"
    }

    /**
     * Four billing endpoints, all under one common path prefix and distinguished by the final file
     * name.
     */
    object IapV1 : Server {
        override val real: String = "68747470733a2f2f732e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d732e636f6d3275732e6e6574"
        override val test: String = "687474703a2f2f6d6465762e636f6d3275732e6e6574"
        override val dev: String = "687474703a2f2f6465762d732e7170796f752e636e"

        val check: String = server + "/common/billing/check2.c2s"
        /**
         * The backticks are not required for this name; Offerwall and PromotionV2 declare init
         * without them.
         */
        val `init`: String = server + "/common/billing/init.c2s"
        val log: String = server + "/common/billing/log.c2s"
        val verify: String = server + "/common/billing/verify.c2s"
    }

    /**
     * Uses the same encoded bases as IapV4 in every zone, so both objects resolve to the same
     * host. All five fields share one path and differ only in name.
     */
    object IapV2 : Server {
        override val real: String = "68747470733a2f2f686976656961702e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d686976656961702e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d686976656961702e636f6d3275732e6e6574"
        override val dev: String = "687474703a2f2f6465762d686976656961702e7170796f752e636e"

        val market: String = server + "/api/call"
        val purchase: String = server + "/api/call"
        val purchaseCheck: String = server + "/api/call"
        val shop: String = server + "/api/call"
        val shopBadge: String = server + "/api/call"
    }

    /**
     * All five fields resolve to one address under the api_v4 prefix. That prefix is the only
     * difference from IapV2's shared path.
     */
    object IapV4 : Server {
        override val real: String = "68747470733a2f2f686976656961702e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d686976656961702e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d686976656961702e636f6d3275732e6e6574"
        override val dev: String = "687474703a2f2f6465762d686976656961702e7170796f752e636e"

        val market: String = server + "/api_v4/call"
        val postPurchase: String = server + "/api_v4/call"
        val prePurchase: String = server + "/api_v4/call"
        val product: String = server + "/api_v4/call"
        val purchase: String = server + "/api_v4/call"
    }

    /**
     * All three fields resolve to the same request address and differ only in name.
     */
    object LebiApiV1 : Server {
        override val real: String = "68747470733a2f2f6d2d62696c6c6170702e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6d2d62696c6c6170702e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6d2d62696c6c6170702e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d6d2d62696c6c6170702e7170796f752e636e"

        val balance: String = server + "/module/BillRequest2.c2s"
        val buyItem: String = server + "/module/BillRequest2.c2s"
        val `init`: String = server + "/module/BillRequest2.c2s"
    }

    /**
     * All five fields share one path on this base and differ only in name.
     */
    object LebiApiV2 : Server {
        override val real: String = "68747470733a2f2f6d2d62696c6c6170692e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6d2d62696c6c6170692e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6d2d62696c6c6170692e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d6d2d62696c6c6170692e7170796f752e636e"

        val balance: String = server + "/module/api"
        val initialize: String = server + "/module/api"
        val purchase: String = server + "/module/api"
        val restore: String = server + "/module/api"
        val verifyOrder: String = server + "/module/api"
    }

    /**
     * Holds one endpoint, whose path ends in a page file rather than an API route.
     */
    object LebiWeb : Server {
        override val real: String = "68747470733a2f2f6d2d62696c6c2e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6d2d62696c6c2e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6d2d62696c6c2e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d6d2d62696c6c2e7170796f752e636e"

        val charge: String = server + "/cn/login/BillLogin.jsp"
    }

    /**
     * Seven login endpoints, each a distinct path under /api on one base.
     */
    object LoginCenter : Server {
        override val real: String = "68747470733a2f2f6c6f67696e63656e7465722e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6c6f67696e63656e7465722e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6c6f67696e63656e7465722e636f6d3275732e6e6574"
        override val dev: String = "687474703a2f2f6465762d6c6f67696e63656e7465722e7170796f752e636e"

        val getUid: String = server + "/api/getUid"
        val getVid: String = server + "/api/getVid"
        val guestLogin: String = server + "/api/guestLogin"
        val login: String = server + "/api/login"
        val logout: String = server + "/api/logout"
        val preLogin: String = server + "/api/preLogin"
        val update: String = server + "/api/update"
    }

    /**
     * Its paths sit under several different prefixes (server, api, login, main), so a change of
     * route layout touches each field separately.
     */
    object Membership : Server {
        override val real: String = "68747470733a2f2f6d656d6265722e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6d656d6265722e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6d656d6265722e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d6d656d6265722e7170796f752e636e"

        val getGdpr: String = server + "/server/policy/get-gdpr"
        val getId: String = server + "/api/token/get-id"
        val getSession: String = server + "/api/player/get-session"
        val getView: String = server + "/login/gdpr/get-view"
        val login: String = server + "/main/login"
    }

    /**
     * Endpoints are fixed at first access like the others. init is declared with backticks, while
     * the other thirteen names need none.
     */
    object Mercury : Server {
        override val real: String = "68747470733a2f2f6d2d6d6572637572792e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6d2d6d6572637572792e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742e6d6572637572792e636f6d3275732e636f6d"
        override val dev: String = "687474703a2f2f6465762d6d2d6d6572637572792e7170796f752e636e"

        val badge: String = server + "/init/badge"
        val checkUid: String = server + "/api/checkUid"
        val customBoard: String = server + "/custom_board"
        val eventBanner: String = server + "/api/eventbanner"
        val fullBanner: String = server + "/mercury_new/fullbanner"
        val `init`: String = server + "/init"
        val main: String = server + "/mercury_new"
        val moreGames: String = server + "/api/moregames"
        val moreGamesLogging: String = server + "/logging/moregames"
        val notice: String = server + "/notice"
        val review: String = server + "/api/review"
        val reviewLogging: String = server + "/logging/review"
        val videoEnd: String = server + "/video/end"
        val videoClose: String = server + "/video/close"
    }

    /**
     * web is the bare base with a trailing slash; init and reward sit under /api.
     */
    object Offerwall : Server {
        override val real: String = "68747470733a2f2f6d2d77616c6c2e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6d2d77616c6c2e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742e77616c6c2e636f6d3275732e636f6d"
        override val dev: String = "687474703a2f2f6465762d6d2d77616c6c2e7170796f752e636e"

        val init: String = server + "/api/init"
        val reward: String = server + "/api/reward"
        val web: String = server + "/"
    }

    /**
     * Three of the four paths carry the v4 prefix; profileGetUser does not.
     */
    object ProfileApi : Server {
        override val real: String = "68747470733a2f2f6170692d70726f66696c652e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6170692d70726f66696c652e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6170692d70726f66696c652e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d6170692d70726f66696c652e7170796f752e636e"

        val getPlayer: String = server + "/v4/profile/get-player"
        val upload: String = server + "/v4/profile/upload"
        val uploadFile: String = server + "/v4/profile/upload-file"
        val profileGetUser: String = server + "/profile/get-user"
    }

    /**
     * Holds one view endpoint on this object's own base, separate from ProfileApi's.
     */
    object ProfileWeb : Server {
        override val real: String = "68747470733a2f2f70726f66696c652e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d70726f66696c652e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d70726f66696c652e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d70726f66696c652e7170796f752e636e"

        val view: String = server + "/v4/view/profile/information"
    }

    /**
     * Holds the largest set of endpoints in this file, all on one base. Several share a leading
     * path, such as review and reviewClick, so each field must keep its full path.
     */
    object PromotionV2 : Server {
        override val real: String = "68747470733a2f2f70726f6d6f74696f6e2e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d70726f6d6f74696f6e2e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d70726f6d6f74696f6e2e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d70726f6d6f74696f6e2e7170796f752e636e"

        val init: String = server + "/api/init"
        val review: String = server + "/api/review"
        val reviewClick: String = server + "/api/review/click"
        val moreGames: String = server + "/api/moregames"
        val moreGamesClick: String = server + "/api/moregames/click"
        val news: String = server + "/news"
        val newsNotice: String = server + "/news/notice"
        val newsSpot: String = server + "/news/soit"
        val newsBanner: String = server + "/news/banner"
        val customView: String = server + "/custom/view"
        val custemBoard: String = server + "/custom/board"
        val direct: String = server + "/news/direct"
        val offerwall: String = server + "/offerwall"
        val uaUser: String = server + "/ua/user"
        val videoEnd: String = server + "/video/end"
        val videoClose: String = server + "/video/close"
        val banner: String = server + "/api/banner"
        val companion: String = server + "/api/get/companion"
        val cpi: String = server + "/api/cpi"
        val cpa: String = server + "/api/cpa"
        val navigation: String = server + "/api/dashboard/nav"
        val bannerList: String = server + "/api/banner/list"
        val newsLogOpenBanner: String = server + "/news/log_open/banner_image"
        val newsLogClickBanner: String = server + "/news/log_click/banner_image"
    }

    /**
     * Most paths sit under /provision; verifyRemoteLogging sits under /configuration on the same
     * base.
     */
    object Provision : Server {
        override val real: String = "68747470733a2f2f70726f766973696f6e2e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d70726f766973696f6e2e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d70726f766973696f6e2e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d70726f766973696f6e2e7170796f752e636e"

        val addDownload: String = server + "/provision/add-download"
        val addSetInfo: String = server + "/provision/addset-info"
        val getAgreement: String = server + "/provision/get-agreement"
        val getBlockedCountry: String = server + "/provision/get-blocked-country"
        val getInfo: String = server + "/provision/get-info"
        val getMaintenance: String = server + "/provision/get-maintenance"
        val integration: String = server + "/provision/integration"
        val verifyRemoteLogging: String = server + "/configuration/verifyRemoteLogging"
    }

    /**
     * Its six endpoint paths end in .php, unlike PushV4, which uses extensionless routes on a
     * different base.
     */
    object Push : Server {
        override val real: String = "687474703a2f2f746573742d707573682e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d707573682e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d707573682e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d707573682e7170796f752e636e"

        val agreeV1Get: String = server + "/api/agree/v1/get.php"
        val agreeV1Set: String = server + "/api/agree/v1/set.php"
        val confirm: String = server + "/api/confirm.php"
        val sender: String = server + "/api/sender.php"
        val tokenReg: String = server + "/api/token_reg.php"
        val tokenUnreg: String = server + "/api/token_unreg.php"
    }

    /**
     * senderId and tokens are fixed paths; nothing here adds per-user or per-app parts to them.
     */
    object PushV4 : Server {
        override val real: String = "68747470733a2f2f6e6f74696669636174696f6e2e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6e6f74696669636174696f6e2e7170796f752e636e"
        override val test: String = "68747470733a2f2f746573742d6e6f74696669636174696f6e2e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d6e6f74696669636174696f6e2e7170796f752e636e"

        val agreement: String = server + "/push/agreement"
        val agreementInfo: String = server + "/push/agreement/info"
        val opens: String = server + "/push/opens"
        val senderId: String = server + "/push/apps/google/senderId"
        val tokens: String = server + "/push/2/tokens"
    }

    /**
     * Older and v2 user routes coexist as separate fields; undefinedRequest is the bare base with
     * a trailing slash.
     */
    object SocialApi : Server {
        override val real: String = "68747470733a2f2f6170692e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6170692e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6170692e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d6170692e7170796f752e636e"

        val deviceUsePGS: String = server + "/device/use_pgs"
        val user: String = server + "/user"
        val userMe: String = server + "/user/me"
        val userMeNotifications: String = server + "/user/me/notifications"
        val userModify: String = server + "/user/modify_info"
        val users: String = server + "/users"

        val userV2: String = server + "/v2/user"
        val userMeV2: String = server + "/v2/user/me"
        val usersV2: String = server + "/v2/users"

        val guest: String = server + "/guest/create"
        val guestKey: String = server + "/guest/key"
        val guestGenereate: String = server + "/guest/generate"
        val guestAuth: String = server + "/guest/auth"
        val guestLogin: String = server + "/guest/login"
        val deviceRegistered: String = server + "/device/registered"
        val saveDataUpload: String = server + "/savedata/upload"
        val saveDataDownload: String = server + "/savedata/download"
        val saveDataDelete: String = server + "/savedata/delete"
        val uploadImage: String = server + "/upload/image_with_json"
        val wallWrite: String = server + "/wall/write"

        val guestStatusSaveData: String = server + "/guest/status_savedata"
        val socialConnect: String = server + "/social/connect"
        val undefinedRequest: String = server + "/"

    }

    /**
     * login maps to the /auth path, and logout to a path beneath it. undefinedRequest mirrors
     * SocialApi's bare-base form.
     */
    object SocialWeb : Server {
        override val real: String = "68747470733a2f2f6875622e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6875622e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6875622e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d6875622e7170796f752e636e"
        val cafe: String = server + "/cafe"
        val game: String = server + "/game"
        val inquiry: String = server + "/inquiry"

        val home: String = server + "/home"
        val login: String = server + "/auth"
        val logout: String = server + "/auth/logout_proc"

        val guestAcquire: String = server + "/guest"
        val guestBind: String = server + "/guest/bind"

        val profile: String = server + "/profile"
        val editProfilePicture: String = server + "/edit/profile/picture"
        val editFacebook: String = server + "/edit/facebook"

        val undefinedRequest: String = server + "/"
    }

    /**
     * The friend endpoints come in v1 and v2 variants that differ only by the /api/v2 prefix.
     */
    object SocialFriendApi : Server {
        override val real: String = "68747470733a2f2f667269656e642d6170692e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d667269656e642d6170692e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d667269656e642d6170692e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d667269656e642d6170692e7170796f752e636e"

        val addressBookSync: String = server + "/api/addressbook/addressbooksync"
        val addressBookSyncCount: String = server + "/api/addressbook/addressbooksynccount"
        val friendsAll: String = server + "/api/friends"
        val friendsInGame: String = server + "/api/friends/game"
        val friendsOutGame: String = server + "/api/friends/other"

        val friendsAllV2: String = server + "/api/v2/friends"
        val friendsInGameV2: String = server + "/api/v2/friends/game"
        val friendsOutGameV2: String = server + "/api/v2/friends/other"

        val friendsInvite: String = server + "/api/message/get_invitations"
        val messageNotiCount: String = server + "/api/message/noticount"
        val messageWrite: String = server + "/api/message/write"

        val friendsInfo: String = server + "/api/friends/info"
        val friendsRequest: String = server + "/api/friends/request"
        val friendsRejectRequest: String = server + "/api/friends/reject_request"
        val friendsRequestList: String = server + "/api/friends/request_list"
        val friendsReceiveList: String = server + "/api/friends/receive_list"
        val friendsFacebookRequest: String = server + "/api/friends/facebook"
    }

    /**
     * Holds one message endpoint on this object's own base.
     */
    object SocialFriendWeb : Server {
        override val real: String = "68747470733a2f2f667269656e642d6875622e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d667269656e642d6875622e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d667269656e642d6875622e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d667269656e642d6875622e7170796f752e636e"
        val message: String = server + "/message"
    }

    /**
     * Holds one chat endpoint, computed at first access from the zone then in force.
     */
    object Chatbot : Server {
        override val real: String = "68747470733a2f2f636861742d63732e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d636861742d63732e7170796f752e636e"
        override val test: String = "68747470733a2f2f746573742d636861742d63732e7170796f752e636e"
        override val dev: String = ""
        val chat: String = server + "/chat/cs"
    }

    /**
     * Holds one endpoint, whose path carries its own version2 segment independent of the zone.
     */
    object UserEngagement : Server {
        override val real: String = "68747470733a2f2f636f75706f6e2e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d636f75706f6e2e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d636f75706f6e2e7170796f752e636e"
        override val dev: String = "687474703a2f2f6465762d636f75706f6e2e7170796f752e636e"
        val consumeCoupon: String = server + "/ci/coupon_page/version2/submit"
    }
}
