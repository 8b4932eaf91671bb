/*
 * Runs the SMS code-entry step on one screen. A resend requests a new SMS and swaps in the new
 * signature, and a submit checks the entered code against the current signature. The outcome goes
 * once to the listener together with whichever signature is current. Network failures stay on the
 * screen as inline errors, so only success, cancel or close end the step.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.os.Bundle
import com.prilerex.hivecore.HiveContext
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.A4_VerifyIdentityAuthCodeUi
import com.galvivo.ui.devicemanagement.model.OnVerifyIdentityListener

internal class A4_VerifyIdentity(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String?,
    private val phoneNumber: String?,
    private val useApi: String,
    private var signature: String? = null,
    private val isSubscriptionGuide: Boolean = false,
    private var listener: ((/*result*/Boolean, /*signature*/String?) -> Unit)?
) {
    /**
     * The label is "+" plus code, a space, and the number; a null part prints as "null", following
     * Kotlin string templates.
     */
    val a4: A4_VerifyIdentityAuthCodeUi = A4_VerifyIdentityAuthCodeUi(activity, "+$phoneCode $phoneNumber")

    /**
     * Passes the current signature, which may be one from a resend rather than the one given at
     * construction.
     */
    fun callback(result: Boolean) {
        listener?.invoke(result, signature)
        listener = null
    }

    fun start() {
        a4.show(object : OnVerifyIdentityListener {
            override fun onResend() {
                smsSend()
            }

            override fun onActive(summit: Bundle?) {
                val authCode = summit?.getString("code")
                smsVerify(authCode)
            }

            override fun onCancel() {
                callback(false)
                a4.finish()
            }

            override fun onClose() {
                callback(false)
                a4.finish()
            }
        })
    }

    private fun smsSend() {
        // The phone is sent only for the subscription guide; other flows pass nulls and rely on
        // the server-side account.
        DeviceManagementNetwork.smsSend(
            account,
            if (isSubscriptionGuide) phoneCode else null,
            if (isSubscriptionGuide) phoneNumber else null,
            useApi
        ) {
            if (it.isSuccess) {
                // Later verify calls use this newest signature; the screen timer is restarted to
                // match the new SMS.
                this.signature = it.signature
                a4.setTimerReset()
            } else {
                when (val resultCode = it.resultCode) {
                    -1 -> {
                        a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_163))
                    }
                    3015 -> {
                        a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_182))
                    }
                    3014 -> {
                        a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_183))
                    }
                    3005 -> {
                        a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_170))
                    }
                    else -> {
                        a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_130) + " [$resultCode]")
                    }
                }
            }
        }
    }

    /**
     * Requires both an entered code and a signature; if either is missing it shows the code error
     * without a network call.
     */
    private fun smsVerify(authCode: String?) {

        // Copied to a local val so the null check still applies after the check, since signature
        // is a mutable field.
        val thisSignature = signature
        if (authCode == null || thisSignature == null) {
            a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_120))
            return
        }

        DeviceManagementNetwork.smsVerify(
            account,
            thisSignature,
            authCode
        ) {
            if (it.isSuccess) {
                // The result is reported before the screen is finished.
                callback(true)
                a4.finish()
            } else {
                // Apart from -1, every failure shows the same message as a missing code.
                when (it.resultCode) {
                    -1 -> {
                        a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_163))
                    }
                    else -> {
                        a4.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_120))
                    }
                }
            }
        }
    }
}
