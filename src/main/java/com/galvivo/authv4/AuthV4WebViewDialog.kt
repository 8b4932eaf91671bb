/*
 * Shows a fullscreen translucent dialog that hosts a web view, loads a URL (with a POST body when
 * one is given), and reports back to a listener once the dialog closes. WebViewCallBack follows
 * page loads. It starts a timeout that can switch to a mirror URL, records load errors, and sends
 * custom-scheme navigations to handleHiveScheme or handleSignInAppleScheme. Those handlers store a
 * result string in select and dismiss the dialog. AuthV4Dialog.dismiss then posts one listener
 * callback: onReceivedError if an error code was recorded, otherwise onWebViewFinish with select.
 * Only the seven-argument constructor builds the dialog and web view, so show() must come after
 * it.
 */
package com.galvivo.authv4

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import com.prilerex.hivecore.Scheme
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.AuthV4.TAG
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.HivePicture
import com.galvivo.ui.DialogResizer
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.ui.webview.HiveWebView
import com.galvivo.ui.webview.HiveWebViewClient

import java.io.UnsupportedEncodingException

/**
 * Open so that subclasses can replace dialog creation, show, back handling, isShowing and dismiss.
 */
open class AuthV4WebViewDialog {
    internal var activity: Activity
    /**
     * Assigned only by the seven-argument constructor, from createWebViewDialog.
     */
    internal lateinit var webViewDialog: AuthV4Dialog
    /**
     * Assigned inside createWebViewDialog from the inflated layout. setWebViewSettings and
     * loadWebView read it, so it must be set before either of them runs.
     */
    internal lateinit var webView: HiveWebView
    /**
     * Can be replaced by a mirror URL when the load timeout fires, so every later loadWebView call
     * uses the mirror.
     */
    internal var url: String = ""
    /**
     * A null or blank value makes loadWebView issue a GET. Any other value is sent as a UTF-8 POST
     * body.
     */
    internal var postData: String? = null
    internal var progressBar: ProgressBar? = null
    /**
     * Read by createWebViewDialog, so it has to be assigned before that call.
     */
    internal var closeButtonType = CloseButtonType.TYPE_NORMAL
    internal var authV4WebViewDialogListener: AuthV4WebViewDialogListener? = null
    internal var loadingText: String? = "Loading..."
    /**
     * A navigation whose scheme and host both equal scheme and host here ends the dialog, with the
     * full URL as the result.
     */
    internal var scheme: String? = null
    internal var host: String? = null
    /**
     * Zero means no error. Any other value makes the dismiss callback call onReceivedError instead
     * of onWebViewFinish.
     */
    internal var webViewErrorCode = 0
    internal var webViewDescription: String? = null
    internal var webViewFailingUrl: String? = null
    /**
     * Result handed to onWebViewFinish. It stays null when the dialog is closed by the close
     * button or the back key before any handler sets it.
     */
    private var select: String? = null
    internal val SIGN_IN_APPLE_REDIRECT_URI = "www.withhive.com"
    private var isShowing = false
    /**
     * Created in createWebViewDialog. Until then, onResume and onPause do nothing.
     */
    var dialogResizer: DialogResizer? = null

    /**
     * For each listener, only one of these two methods is called, because the dismiss callback
     * clears the listener after calling it.
     */
    interface AuthV4WebViewDialogListener {
        fun onWebViewFinish(scheme: String?)
        fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?)
    }

    /**
     * createWebViewDialog hides the button for TYPE_NONE and sets dark animation drawables for
     * TYPE_NORMAL. The other two types keep the layout's own button.
     */
    enum class CloseButtonType {
        TYPE_NONE,
        TYPE_NORMAL,
        TYPE_THEME,
        TYPE_SIGN_IN_APPLE
    }

    /**
     * Does not build the dialog or the web view. Calling show or loadWebView on an instance made
     * this way throws UninitializedPropertyAccessException unless both fields are set first.
     */
    constructor(activity: Activity) {
        this.activity = activity
        loadingText = Resource.getString("hive_useragree_dialog_loading")
    }

    constructor(
        activity: Activity,
        url: String,
        postData: String,
        scheme: String?,
        host: String?,
        buttonType: CloseButtonType,
        onPostWebViewListener: AuthV4WebViewDialogListener
    ) {

        LoggerImpl.dL(
            TAG,
            "[AuthV4WebViewDialog] \nurl : $url\npostData : $postData"
        )
        LoggerImpl.dR(TAG, "[AuthV4WebViewDialog] \nurl : $url")
        this.activity = activity
        this.url = url
        // A blank body becomes "", which loadWebView treats like null and loads with a GET.
        this.postData = if (postData.isBlank()) "" else postData
        this.scheme = scheme
        this.host = host
        this.closeButtonType = buttonType
        this.authV4WebViewDialogListener = onPostWebViewListener
        loadingText = Resource.getString("hive_useragree_dialog_loading")
        // Must run after closeButtonType and the other fields are assigned, because
        // createWebViewDialog reads closeButtonType. The same call also sets webView, progressBar
        // and dialogResizer.
        webViewDialog = createWebViewDialog(WebViewCallBack())

        // Only the two IdP pages hide the navigation bar, using sticky immersive mode.
        if (url == UrlManager.AuthV4.viewIdp || url == UrlManager.AuthV4.viewSelectIdp) {
            // Show webViewDialog in immersive sticky mode
            val decorView = webViewDialog.window?.decorView
            var uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decorView?.systemUiVisibility = uiOptions
            webViewDialog.window?.decorView?.setOnSystemUiVisibilityChangeListener {
                // Whenever a visibility change arrives without SYSTEM_UI_FLAG_FULLSCREEN set, the
                // hide-navigation and sticky flags are applied again.
                if (it and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                    webViewDialog.window?.decorView?.systemUiVisibility = uiOptions
                }
            }
        }
    }

    fun onResume() {
        dialogResizer?.start()
    }

    fun onPause() {
        dialogResizer?.stop()
    }

    /**
     * Loads the page on every call, even when the dialog is already visible, so a second call
     * reloads it. The load runs on the calling thread. Only the dialog's show is posted to the
     * main looper.
     */
    open fun show() {
        LoggerImpl.d(TAG, "[AuthV4WebViewDialog] show")
        loadWebView()
        if (!webViewDialog.isShowing) {
            Handler(Looper.getMainLooper()).post { webViewDialog.show() }
        }
    }

    open fun createWebViewDialog(webViewClient: HiveWebViewClient): AuthV4Dialog {
        val webViewDialog = AuthV4Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        val color = ColorDrawable(Color.BLACK)
        // 204 out of 255 gives a black backdrop at about 80% opacity.
        color.alpha = 204
        webViewDialog.window?.setBackgroundDrawable(color)

        webViewDialog.setContentView(Resource.getLayoutId(activity, "hive_authv4_dialog"))
        dialogResizer = DialogResizer(webViewDialog)
        // Must be found here, before setWebViewSettings below uses it.
        webView = webViewDialog.findViewById(Resource.getViewId(activity, "hive_authv4_webview"))
        progressBar = webViewDialog.findViewById<ProgressBar>(Resource.getViewId(activity, "hive_authv4_webview_spinner"))
        val closeButton =
            webViewDialog.findViewById<HiveAnimationButton>(Resource.getViewId(activity, "hive_authv4_close_button"))
        when (closeButtonType) {
            CloseButtonType.TYPE_NONE -> closeButton.visibility = View.GONE
            CloseButtonType.TYPE_NORMAL -> {
                closeButton.setImageResource(com.galvivo.ui.R.drawable.authv4_social_close_btn_down_to_up_dark)
                closeButton.offAnimationResourcesId = com.galvivo.ui.R.drawable.authv4_social_close_btn_up_to_down_dark
                closeButton.onAnimationResourcesId = com.galvivo.ui.R.drawable.authv4_social_close_btn_down_to_up_dark
            }
            else -> {
            }
        }
        // The spinner starts hidden. onPageStarted shows it, and the finish, error and timeout
        // paths hide it again.
        progressBar?.visibility = View.GONE
        // Goes through AuthV4Dialog.dismiss, so the listener still gets a callback, usually
        // onWebViewFinish with select still null.
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClicked() {
                webViewDialog.dismiss()
            }
        })
        setWebViewSettings(webViewClient)
        return webViewDialog
    }

    /**
     * The default color 0 makes the web view background transparent. Passing null keeps the
     * current background, and a null chromeClient keeps the current chrome client.
     */
    fun setWebViewSettings(webViewClient: HiveWebViewClient, chromeClient: WebChromeClient? = null, color: Int? = 0) {
        if (null != color) {
            webView.setBackgroundColor(color)
        }
        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.settings.defaultTextEncodingName = "UTF-8"
        webView.settings.domStorageEnabled = true
        webView.setPadding(0, 0, 0, 0)
        webView.webViewClient = webViewClient
        if (chromeClient != null) {
            webView.webChromeClient = chromeClient
        }

        // Needed by the getpicture flow, which returns its result to the page through a
        // javascript: URL. LOAD_NO_CACHE makes every load go to the network.
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /**
     * Returns true when it consumed the key by going back in history. Otherwise it stops any load
     * and returns false, so AuthV4Dialog.onBackPressed falls through to the default Dialog
     * handling, which closes the dialog.
     */
    internal open fun internalBackPressed(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        } else {
            progressBar?.visibility = View.GONE
            if (webView.isShown) {

                webView.stopLoading()
            }
        }
        return false
    }

    inner class WebViewCallBack : HiveWebViewClient() {
        /**
         * Stays true until a page finishes, an error arrives or the timeout acts. Nothing in this
         * class sets it back to true, so the mirror switch runs at most once for this client.
         */
        var webViewTimeoutFlag = true
        /**
         * Message code 0 is the load timeout. It only acts while the flag is still set and the
         * dialog is showing.
         */
        private val timeoutHandler: Handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(message: Message) {
                if (message.what == 0) {
                    if (webViewTimeoutFlag && webViewDialog.isShowing) {
                        webViewTimeoutFlag = false
                        progressBar?.visibility = View.GONE
                        // When getMirrorUrl returns null, the flag is still cleared and the
                        // spinner hidden, but the current page is left as it is.
                        var mirrorUrl = UrlManager.getMirrorUrl(url)
                        if (mirrorUrl != null) {
                            url = mirrorUrl
                            LoggerImpl.eL("\n[AuthV4WebView] Mirror Url: $mirrorUrl")
                            LoggerImpl.eR("\n[AuthV4WebView] Mirror Url enable")

                            if (Configuration.useLog) {
                                Android.runOnMainThread {
                                    Toast.makeText(
                                        Configuration.context,
                                        "[AuthV4WebView] Mirror Url: $mirrorUrl",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                            // Reloads through loadWebView, so any POST body is sent again, this
                            // time to the mirror.
                            loadWebView()
                        }
                    }
                }
                super.handleMessage(message)
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.i(TAG, "[AuthV4WebViewDialog] \nonPageStarted: $url\n")
            progressBar?.visibility = View.VISIBLE
            // The delay is httpConnectTimeout in seconds, so 10 gives 10000 ms. Messages queued by
            // earlier page starts are not removed. Each one fires on its own schedule and is
            // ignored once webViewTimeoutFlag is false.
            timeoutHandler.sendEmptyMessageDelayed(
                0,
                ConfigurationImpl.httpConnectTimeout * 1000L
            )
            super.onPageStarted(view, url, favicon)
        }

        /**
         * Checked in order: the exact configured scheme and host, then the hive and c2shub
         * schemes, then https on SIGN_IN_APPLE_REDIRECT_URI. A thrown exception is printed, and
         * the event then falls through to the superclass handling.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.i(TAG, "[AuthV4WebViewDialog] \nschemeEvent: $scheme\n")
            try {
                if (this@AuthV4WebViewDialog.scheme == scheme.scheme && this@AuthV4WebViewDialog.host == scheme.host) {
                    select = scheme.url
                    webViewDialog.dismiss()
                    return true
                } else if ("hive" == scheme.scheme || "c2shub" == scheme.scheme) {
                    return handleHiveScheme(Uri.parse(scheme.url))
                } else if ("https" == scheme.scheme && SIGN_IN_APPLE_REDIRECT_URI == scheme.host) {
                    return handleSignInAppleScheme(Uri.parse(scheme.url))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return super.schemeEvent(view, scheme)
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.i(TAG, "[AuthV4WebViewDialog] \nonPageFinished: $url\n")
            // Clearing the flag makes any pending timeout messages do nothing.
            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE
            super.onPageFinished(view, url)
        }

        /**
         * The error details are stored before dismissing, because the callback that dismiss posts
         * reads webViewErrorCode to choose onReceivedError.
         */
        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.w(TAG, "[AuthV4WebViewDialog] \nreceivedErrorEvent: $errorCode$description\n")
            webViewErrorCode = errorCode
            webViewDescription = description
            webViewFailingUrl = failingUrl
            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE
            webViewDialog.dismiss()
        }
    }

    /**
     * An inner class so that back handling and dismiss can reach the outer web view, listener and
     * select.
     */
    inner class AuthV4Dialog : Dialog {
        constructor(context: Context) : super(context) {
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }

        constructor(context: Context, themeResId: Int) : super(context, themeResId) {
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }

        override fun onBackPressed() {
            if (!internalBackPressed()) {
                super.onBackPressed()
            }
        }

        /**
         * The listener call is posted, so it runs after super.dismiss and reads select and the
         * error fields as they are at that point. Clearing the listener afterwards means repeated
         * dismiss calls report only once.
         */
        override fun dismiss() {
            progressBar?.visibility = View.GONE
            // The guard covers a dismiss that runs before createWebViewDialog has assigned
            // webView.
            if (this@AuthV4WebViewDialog::webView.isInitialized && webView.isShown) {
                webView.stopLoading()
            }
            // Report the result to the listener once, after the dialog is gone
            Handler(Looper.getMainLooper()).post {
                if (authV4WebViewDialogListener != null) {
                    LoggerImpl.d(TAG, "[AuthV4WebViewDialog] Code check :::: $webViewErrorCode\n")
                    if (webViewErrorCode == 0) {
                        authV4WebViewDialogListener?.onWebViewFinish(select)
                    } else {
                        authV4WebViewDialogListener?.onReceivedError(
                            webViewErrorCode,
                            webViewDescription,
                            webViewFailingUrl
                        )
                    }
                    authV4WebViewDialogListener = null
                }
            }
            super.dismiss()
        }
    }

    /**
     * Chooses a GET for a missing or blank body. Otherwise it posts the body as UTF-8 bytes
     * through postUrlCI.
     */
    private fun loadWebView() {
        if (postData == null || postData!!.isBlank()) {
            webView.loadUrl(url)
        } else {
            try {
                webView.postUrlCI(url, postData?.toByteArray(Charsets.UTF_8))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Always returns true, so the event is treated as handled. The local ret decides the ending:
     * true stores the full URI in select and closes the dialog, while false leaves the dialog open
     * and loads redirect if one was given. Only the login branch reads redirect, so the other
     * branches never redirect at the end.
     */
    internal fun handleHiveScheme(uri: Uri): Boolean {
        // After closing the event : true
        LoggerImpl.dL(TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: ${uri.scheme}://${uri.host}\n")
        LoggerImpl.dR(TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: ${uri.toString().length}\n")
        var ret = true
        var redirect: String? = null
        when (uri.host) {
            "login" -> {
                var sessionKey: String? = null
                var uid: String? = null
                var member: String? = null
                var profile_name: String? = null
                var profile_img: String? = null
                try {
                    // The close parameter defaults to true when it is absent, so a login URI
                    // closes the dialog unless it has close=false.
                    ret = uri.getBooleanQueryParameter("close", true)
                    sessionKey = uri.getQueryParameter("sessionkey")
                    uid = uri.getQueryParameter("uid")
                    member = uri.getQueryParameter("member")
                    redirect = uri.getQueryParameter("redirect")
                    profile_name = uri.getQueryParameter("profile_name")
                    profile_img = uri.getQueryParameter("profile_img")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The values are saved and persisted only when member is non-blank. uid,
                // sessionKey and the profile fields are stored even when null.
                if (member != null && !member.isBlank()) {
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_UID, uid)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, sessionKey)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, member)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_NAME, profile_name)
                    Property.INSTANCE.setValue(AuthV4Keys.HIVE_PROFILE_IMG, profile_img)
                    Property.INSTANCE.writeProperties()
                }
            }
            "logout" -> {
                // Returns early, so the shared close logic at the end does not run. Closing or
                // redirecting happens inside the disconnect callback, whatever the result is.
                AuthV4Impl.disconnect(
                    AuthV4.ProviderType.HIVE,
                    object : AuthV4.AuthV4DisconnectListener {
                        override fun onAuthV4Disconnect(result: ResultAPI) {

                            // These locals shadow the outer redirect, which stays null for this
                            // branch.
                            var redirectAndHybridClose = true
                            var redirect: String?

                            try {
                                redirectAndHybridClose = uri.getBooleanQueryParameter("close", true)
                                redirect = uri.getQueryParameter("redirect")
                            } catch (e: Exception) {
                                redirect = null
                                e.printStackTrace()
                            }

                            if (redirectAndHybridClose) {
                                select = uri.toString()
                                webViewDialog.dismiss()
                            } else {
                                if (redirect != null && !redirect.isNullOrBlank()) {
                                    webView.loadUrl(redirect)
                                }
                            }
                        }
                    })
                return true
            }
            "openbrowser" -> {
                try {
                    // Here close defaults to false, so the dialog stays open unless close=true is
                    // given. Any exception while building or starting the intent forces ret to
                    // true, which closes the dialog.
                    ret = uri.getBooleanQueryParameter("close", false)
                    val url = uri.getQueryParameter("url")
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ret = true
                }
            }
            "getpicture" -> {
                // The defaults are gallery, 500, JPEG and 100. Each value is parsed in its own
                // try, so maxLongSize=abc keeps 500 while the other parameters still apply.
                var pictureFrom: String? = "gallery"
                var maxLongSize = 500
                var pictureType = "JPEG"
                var pictureQuality = 100
                try {
                    pictureFrom = uri.getQueryParameter("type") ?: pictureFrom
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    val strMaxLongSize = uri.getQueryParameter("maxLongSize") ?: "500"
                    maxLongSize = strMaxLongSize.toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    val strPictureType = uri.getQueryParameter("outputFileType") ?: "JPEG"
                    pictureType = strPictureType
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    val strPictureQuality = uri.getQueryParameter("quality") ?: "100"
                    pictureQuality = strPictureQuality.toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The dialog stays open so the page can receive the picture. A type other than
                // camera or gallery starts nothing.
                ret = false
                if (pictureFrom == "camera") {
                    HivePicture.getPictureFromCamera(
                        maxLongSize,
                        pictureType,
                        pictureQuality,
                        object : HivePicture.HivePictureResultListener {
                            override fun onHivePictureResult(resultAPI: ResultAPI, base64encodeString: String?) {
                                var image = base64encodeString
                                if (!resultAPI.isSuccess) {
                                    image = null
                                }
                                // A failure or a null image passes an empty string to
                                // getPictureCallback.
                                webView.loadUrl("javascript:window['native'].getPictureCallback('" + (image ?: "") + "')")
                            }
                        })
                } else if (pictureFrom == "gallery") {
                    HivePicture.getPictureFromGallery(
                        maxLongSize,
                        pictureType,
                        pictureQuality,
                        object : HivePicture.HivePictureResultListener {
                            override fun onHivePictureResult(resultAPI: ResultAPI, base64encodeString: String?) {
                                var image = base64encodeString
                                if (!resultAPI.isSuccess) {
                                    image = null
                                }
                                // Same delivery as the camera branch: an empty string on failure.
                                webView.loadUrl("javascript:window['native'].getPictureCallback('" + (image ?: "") + "')")
                            }
                        })
                }
            }
            else -> {
                // After closing the event :hive://close
            }
        }
        if (ret) {
            select = uri.toString()
            webViewDialog.dismiss()
        } else {
            if (redirect != null && !redirect.isNullOrBlank()) {
                LoggerImpl.dL("[AuthV4WebViewDialog] redirect : $redirect")
                LoggerImpl.dR("[AuthV4WebViewDialog] redirect")
                webView.loadUrl(redirect)
            }

        }
        return true
    }

    /**
     * The code query parameter becomes select, and a missing parameter gives null. The outer
     * dismiss is called, which only acts when the dialog exists. Always returns true.
     */
    internal fun handleSignInAppleScheme(uri: Uri): Boolean {
        LoggerImpl.iL(
            TAG,
            "[AuthV4WebViewDialog] \nhandleSignInAppleScheme: ${uri.scheme}://${uri.host}\n"
        )
        LoggerImpl.iR(
            TAG,
            "[AuthV4WebViewDialog] \nhandleSignInAppleScheme: ${uri.toString().length}\n"
        )
        if (uri.host == SIGN_IN_APPLE_REDIRECT_URI) {
            var authorizationCode: String? = ""
            try {
                authorizationCode = uri.getQueryParameter("code")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            select = authorizationCode
            dismiss()
        }
        return true
    }

    /**
     * Returns false when the dialog was never created.
     */
    open fun isShowing(): Boolean {
        return if(::webViewDialog.isInitialized) webViewDialog.isShowing else false
    }

    internal open fun setShowing(showing: Boolean) {
        isShowing = showing
    }

    /**
     * Does nothing when the dialog was never created, for example after the one-argument
     * constructor.
     */
    open fun dismiss() {
        if(::webViewDialog.isInitialized) {
            webViewDialog.dismiss()
        }
    }
}
