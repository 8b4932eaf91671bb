/*
 * Wraps Google Play Services sign-in behind the GoogleSignIn interface, and reports each result to
 * a callback as a success flag, a status text and an account. The server client id comes from
 * several configuration sources and feeds the sign-in options. Those options build one cached
 * GoogleSignInClient, which silentSignIn, signIn and signOut share. Each of these first checks the
 * setup, then runs a Play Services task and reports its status code as a string. The last
 * signed-in account is kept in a field that success sets and failure or sign-out clears. The
 * request setters must run before the client is first created, because the cached client keeps the
 * options it was built with.
 */
package com.galvivo.idp.googlesignin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.startActivityForResultCatching
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.idp.interfaces.GoogleSignIn
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import java.security.SecureRandom
import com.google.android.gms.auth.api.signin.GoogleSignIn as GmsGoogleSignIn

class IdpGoogleSignIn(
    val context: Context
) : GoogleSignIn {


    /**
     * Created lazily by signInClient and then reused, so options changed after creation don't
     * reach it.
     */
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Last account from a completed sign-in; currentAccount reads it, and a failure or a
     * successful sign-out clears it.
     */
    private var googleSignInAccount: GoogleSignInAccount? = null

    /**
     * Both flags are read only when googleSignInOptions is built, which happens when the client is
     * first created.
     */
    private var requestOptionsEmail = true
    private var requestOptionsServerAuthCode = false

    private val keyGooglePlayAppId = "@playAppId"
    private val keyGoogleServerClientId = "@serverClientId"

    /**
     * Read once, on first access, from the "google" provider config; a missing key gives an empty
     * string.
     */
    override val googleAppId by lazy {
        getProviderFromHiveConfig().optString(keyGooglePlayAppId, "")
    }
    /**
     * Recomputed on every access, and the first non-blank source wins. For example, a
     * Configuration value of "  " is skipped, then a blank config entry is skipped, so the
     * resource string is used, or "" if that is null.
     */
    override val googleServerClientId get() =
        Configuration.googleServerClientId?.takeIf{ it.isNotBlank() }
            ?: getProviderFromHiveConfig().optString(keyGoogleServerClientId, "")
                .takeIf{ it.isNotBlank() }
                ?: Resource.getString("google_server_client_id")
                        ?: ""

    /**
     * Built fresh on each access. The ID token is always requested with the server client id,
     * while email and the server auth code depend on the two flags.
     */
    private val googleSignInOptions
        get() = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestId()
                    .requestProfile()
                    .run{
                        // run keeps the builder chain going unchanged when the option is off.
                        if(requestOptionsEmail) {
                            requestEmail()
                        } else {
                            this
                        }
                    }
                    .requestIdToken(googleServerClientId)
                    .run {
                        if (requestOptionsServerAuthCode) {
                            requestServerAuthCode(googleServerClientId)
                        } else {
                            this
                        }
                    }
                    .build()

    // Reuses the cached client, creating it on first use; stays null if creation fails.
    private val signInClient
        get() = runCatching {
            // A failed creation stores null back into the field, so the next access tries again.
            googleSignInClient ?: GmsGoogleSignIn.getClient(context, googleSignInOptions)
        }.onFailure {
            LoggerImpl.w("[GoogleSignIn] Create GoogleSignInClient Exception : $it")
        }.getOrNull().also {
            googleSignInClient = it
        }


    /**
     * Converted at each read, so callers get a fresh snapshot, or null when no account is cached.
     */
    override val currentAccount
        get() = createGoogleAccount(googleSignInAccount)

    /**
     * Copies the account's fields into an anonymous GoogleAccount, turning photoUrl into a string;
     * a null account gives null.
     */
    private fun createGoogleAccount(account: GoogleSignInAccount?): GoogleSignIn.GoogleAccount? =
        account?.run {
            object : GoogleSignIn.GoogleAccount {
                override val openId = id
                override val openIdToken = idToken
                override val displayName = this@run.displayName
                override val photoUrl = this@run.photoUrl?.toString()
                override val email = this@run.email
                override val serverAuthCode = this@run.serverAuthCode

                override fun toString(): String
                {
                    return """
                        |[GoogleAccount] : 
                        |    openId: $openId
                        |    openIdToken: $openIdToken
                        |    displayName: $displayName
                        |    photoUrl: $photoUrl
                        |    email: $email
                        |    serverAuthCode: $serverAuthCode
                    """.trimMargin() + "\n"
                }

            }
        }

    /**
     * Returns a pair of (invalid, message). Play Services availability is checked before the
     * client id, so only the first problem found is reported. With ui true, the check uses the
     * most recent activity instead of the stored context.
     */
    private fun checkInvalidSetup(ui:Boolean = false) =
        when {
            Android.isGooglePlayServicesAvailable(
                if(ui) HiveActivity.recentActivity else context, ui
            ).not() -> {
                true to "Google Play Services not available."
            }

            googleServerClientId.isBlank() -> {
                true to "Provisional key does not exist."
            }

            else -> {
                false to null
            }
        }

    override fun setRequestEmail(requestOptionsEmail: Boolean) {
        LoggerImpl.d("[GoogleSignIn] setRequestEmail(): $requestOptionsEmail")
        this.requestOptionsEmail = requestOptionsEmail
    }

    override fun setRequestServerAuthCode(requestOptionsServerAuthCode: Boolean) {
        LoggerImpl.d("[GoogleSignIn] setRequestServerAuthCode(): $requestOptionsServerAuthCode")
        this.requestOptionsServerAuthCode = requestOptionsServerAuthCode
    }

    override fun silentSignIn(listener: (Boolean, String?, GoogleSignIn.GoogleAccount?) -> Unit) {
        LoggerImpl.d("[GoogleSignIn] silentSignIn()")

        // A setup failure is reported synchronously, and the method returns before any client is
        // created.
        checkInvalidSetup().let{ (invalid, invalidMessage) ->
            if(invalid) {
                LoggerImpl.w("[GoogleSignIn] silentSignIn check setup : $invalidMessage")
                listener.invoke(false, invalidMessage, null)
                return
            }
        }

        val client = signInClient?.silentSignIn()?.addOnCompleteListener { task ->
            val taskCode = task.logTaskStatusCode()
            // A successful task with a null result still counts as a failure.
            if(task.isSuccessful && task.result != null) {
                val account = task.result
                LoggerImpl.d("[GoogleSignIn] silentSignIn - successful : $taskCode")
                // The listener runs before the field is updated, so currentAccount read inside it
                // still returns the previous account; the failure branch clears the field first.
                listener.invoke(true, taskCode, createGoogleAccount(account))
                this.googleSignInAccount = account
            } else {
                LoggerImpl.w("[GoogleSignIn] silentSignIn - failed : $taskCode")
                this.googleSignInAccount = null
                listener.invoke(false, taskCode, null)
            }
        }
        // Null here means the client could not be created, since addOnCompleteListener otherwise
        // returns the task; the listener is then called synchronously.
        if(client == null) {
            LoggerImpl.w("[GoogleSignIn] silentSignIn - failed : GoogleSignInClient Exception.")
            this.googleSignInAccount = null
            listener.invoke(false, "GoogleSignInClient Exception.", null)
        }
    }

    override fun signIn(listener: (Boolean, String?, GoogleSignIn.GoogleAccount?) -> Unit) {
        LoggerImpl.d("[GoogleSignIn] signIn()")

        // Passing true checks availability against the most recent activity, because this path
        // shows UI.
        checkInvalidSetup(true).let{ (invalid, invalidMessage) ->
            if(invalid) {
                LoggerImpl.w("[GoogleSignIn] signIn check setup : $invalidMessage")
                listener.invoke(false, invalidMessage, null)
                return
            }
        }


        // The sign-in flow runs inside a HiveUiActivity, whose lifecycle callbacks start the
        // Google intent and receive its result.
        HiveUiActivity.launch(context, object : OnActivityLifecycle() {

            // Generated once per launch, so only the result of this request is handled below.
            val generatedRequestCode = generatorRequestCode()

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
               // If the client or its intent is unavailable, failure is reported and the activity
               // is finished at once.
               signInClient?.signInIntent?.let { intent ->
                    activity.startActivityForResultCatching(intent, generatedRequestCode)
                } ?: run {
                   LoggerImpl.w("[GoogleSignIn] signIn - failed : GoogleSignInClient signInIntent Exception.")
                    this@IdpGoogleSignIn.googleSignInAccount = null
                   listener.invoke(false, "GoogleSignInClient signInIntent Exception.", null)
                   activity.finish()
                }
            }

            override fun onActivityResult(
                activity: Activity,
                requestCode: Int,
                resultCode: Int,
                data: Intent?
            ) {

                // Results with any other request code go to the base handler.
                when (requestCode) {
                    generatedRequestCode -> {
                        // resultCode is not consulted; success, cancellation or error is read from
                        // the task built from the returned data.
                        GmsGoogleSignIn.getSignedInAccountFromIntent(data).let { task ->
                            task.addOnCompleteListener { task ->
                                val taskCode = task.logTaskStatusCode()
                                if(task.isSuccessful && task.result != null) {
                                    LoggerImpl.d("[GoogleSignIn] signIn - successful : $taskCode")
                                    val account = task.result
                                    listener.invoke(true, taskCode, createGoogleAccount(account))
                                    this@IdpGoogleSignIn.googleSignInAccount = account
                                } else {
                                    LoggerImpl.d("[GoogleSignIn] signIn - failed : $taskCode")
                                    this@IdpGoogleSignIn.googleSignInAccount = null
                                    listener.invoke(false, taskCode, null)
                                }
                                // The activity is finished only after the listener has been told
                                // the outcome.
                                activity.finish()
                            }
                        }
                    }
                    else -> {
                        super.onActivityResult(activity, requestCode, resultCode, data)
                    }
                }
            }

            override fun onDestroy(activity: Activity) {
                val isRecreate = (activity as? HiveUiActivity)?.isRecreate ?: false
                // Failure is reported only when isCalledFinish() is false and the activity is not
                // being recreated, so a finished flow or a recreation does not trigger a second
                // callback.
                if(isCalledFinish().not() && isRecreate.not()) {
                    LoggerImpl.w("[GoogleSignIn] signIn - failed : GoogleSignIn Activity Destroyed.")
                    this@IdpGoogleSignIn.googleSignInAccount = null
                    listener.invoke(false, "GoogleSignIn Activity Destroyed.", null)
                }
            }

        })

    }

    override fun signOut(listener: (Boolean, String?) -> Unit) {
        LoggerImpl.i("[GoogleSignIn] signOut()")

        checkInvalidSetup().let{ (invalid, invalidMessage) ->
            if(invalid) {
                LoggerImpl.w("[GoogleSignIn] signOut check setup : $invalidMessage")
                listener.invoke(false, invalidMessage)
                return
            }
        }

        val client = signInClient?.signOut()?.addOnCompleteListener { task ->
            val taskCode = task.logTaskStatusCode()
            // Only a successful sign-out clears the cached account; a failed one keeps it.
            if(task.isSuccessful) {
                LoggerImpl.d("[GoogleSignIn] signOut - successful : $taskCode")
                this.googleSignInAccount = null
                listener.invoke(true, task.logTaskStatusCode())
            } else {
                LoggerImpl.d("[GoogleSignIn] signOut - failed : $taskCode")
                listener.invoke(false, task.logTaskStatusCode())
            }
        }
        // As in silentSignIn, null means no client could be created: the cached account is cleared
        // and failure is reported synchronously.
        if(client == null) {
            LoggerImpl.w("[GoogleSignIn] signOut - failed : GoogleSignInClient Exception.")
            this.googleSignInAccount = null
            listener.invoke(false, "GoogleSignInClient Exception.")
        }
    }

    /**
     * The "google" provider section, shared by googleAppId and googleServerClientId.
     */
    private fun getProviderFromHiveConfig() = ConfigurationImpl.getProviderFromHiveConfig("google")

    private fun generatorRequestCode(): Int {
        // nextInt(65500) yields a value from 0 to 65499.
        var code = SecureRandom().nextInt(65500)
        if(code < 0) {
            code = -code
        }
        return code
    }

    private fun Task<*>.logTaskStatusCode(): String {
        val apiException = exception as? ApiException
        // The status string comes from the ApiException code when there is one. Otherwise the code
        // is 0 on success and -99 for a failure without an ApiException; a successful task with no
        // exception, for example, gives the name for code 0.
        return CommonStatusCodes.getStatusCodeString(apiException?.statusCode ?: if(isSuccessful) 0 else -99)
    }

}
