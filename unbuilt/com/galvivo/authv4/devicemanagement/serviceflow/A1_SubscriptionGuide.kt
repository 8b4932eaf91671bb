/*
 * Runs a device-registration flow as a chain of screens: a guide screen leads to a
 * personal-information screen, then to a phone-entry screen. From the phone-entry screen an SMS
 * request starts A4_VerifyIdentity, and a verified signature is used to register the device. Each
 * screen is shown from inside the previous screen's confirm handler before that previous screen is
 * finished, so only the confirm path moves forward. The phone code and number are kept in fields
 * between the phone-entry step and the network calls. Every exit path reports through callback,
 * which fires the caller's listener at most once.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.A1_SubscriptionGuideUi
import com.galvivo.ui.devicemanagement.A2_CollectionPersonalInformationUi
import com.galvivo.ui.devicemanagement.A3_VerifyIdentityUi
import com.galvivo.ui.devicemanagement.A5_2_RegistrationGuideUi
import com.galvivo.ui.devicemanagement.A6_ErrorGuideUi
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnErrorGuideListener
import com.galvivo.ui.devicemanagement.model.OnPersonalInfoListener
import java.util.Date

/**
 * Takes the caller's listener as a nullable var so callback can clear it after the first result.
 */
internal class A1_SubscriptionGuide(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private var listener: ((/*result*/Boolean) -> Unit)?
) {
    val a1: A1_SubscriptionGuideUi = A1_SubscriptionGuideUi(activity)
    val a2: A2_CollectionPersonalInformationUi = A2_CollectionPersonalInformationUi(activity)
    val a3: A3_VerifyIdentityUi = A3_VerifyIdentityUi(activity)

    private var inputPhoneCode: String? = null
    private var inputPhoneNumber: String? = null

    /**
     * The listener is cleared after it is invoked, so any later call, from another button or a
     * nested screen, is a no-op; the first result wins.
     */
    fun callback(result: Boolean) {
        listener?.invoke(result)
        listener = null
    }

    /**
     * Only onActive goes deeper; cancel or close on any screen reports false and finishes that
     * screen.
     */
    fun start() {
        a1.show(object : OnBaseButtonListener {
            override fun onActive(summit: Bundle?) {
                a2.show(object : OnPersonalInfoListener {
                    override fun onMore() {
                        // Builds the terms link from the configured company and company index. A
                        // null or blank company falls back to a fixed literal segment, and an
                        // index of -1 falls back to 3; with both unset the URL ends in
                        // ".../<literal>/3".
                        val termUrl: String = UrlManager.Terms.deviceManagement + "/${Configuration.company.takeIf { !it.isNullOrBlank() } ?: "Example%20Studio"}/${Configuration.companyIndex.takeIf { it != -1 } ?: 3}"
                        activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(termUrl)).apply {
                            // NEW_TASK lets the viewer start as its own task;
                            // startActivityCatching is used so a missing handler does not end this
                            // flow.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        })
                    }

                    override fun onActive(summit: Bundle?) {
                        a3.show(object : OnBaseButtonListener {
                            override fun onActive(summit: Bundle?) {
                                // The leading "+" is removed before the code is sent, so "+1" is
                                // stored as "1"; A4 adds the "+" back only in its display label.
                                inputPhoneCode = summit?.getString("phoneCode")?.removePrefix("+")
                                inputPhoneNumber = summit?.getString("phoneNumber")

                                // a3 stays open here; smsSend finishes it on success or shows an
                                // inline error on it otherwise.
                                smsSend()
                            }

                            override fun onCancel() {
                                callback(false)
                                a3.finish()
                            }

                            override fun onClose() {
                                callback(false)
                                a3.finish()
                            }
                        })
                        // The next screen is shown first and the current one is finished after it,
                        // the same order used at each step.
                        a2.finish()
                    }

                    override fun onCancel() {
                        callback(false)
                        a2.finish()
                    }

                    override fun onClose() {
                        callback(false)
                        a2.finish()
                    }
                })
                a1.finish()
            }

            override fun onCancel() {
                callback(false)
                a1.finish()
            }

            override fun onClose() {
                callback(false)
                a1.finish()
            }
        })
    }

    /**
     * Sends the SMS request for the "device/set-user" purpose. On success it hands the returned
     * signature to A4_VerifyIdentity with isSubscriptionGuide set to true, so resends from A4 also
     * include the phone. On failure the phone screen stays up with a message, and the user can
     * submit again.
     */
    private fun smsSend() {
        DeviceManagementNetwork.smsSend(
            account,
            inputPhoneCode,
            inputPhoneNumber,
            "device/set-user"
        ) { sendResponse ->
            if (sendResponse.isSuccess) {
                A4_VerifyIdentity(
                    activity,
                    account,
                    inputPhoneCode,
                    inputPhoneNumber,
                    "device/set-user",
                    sendResponse.signature,
                    true
                ) { identity, verifySignature ->
                    if (identity && verifySignature != null) {
                        // Uses the reported model if there is one, else "Android " plus the OS
                        // version; the same text is sent to the server and shown on the result
                        // screen.
                        val deviceModel = Android.getDeviceModel() ?: "Android ${Android.getOSVersion()}"
                        DeviceManagementNetwork.deviceSetUser(
                            account,
                            inputPhoneCode,
                            inputPhoneNumber,
                            verifySignature,
                            DeviceManagement.key,
                            deviceModel
                        ) { deviceSetUserResponse ->
                        if (deviceSetUserResponse.isSuccess) {
                            // A blank seq is stored as null, not as an empty string.
                            DeviceManagement.mySeq = deviceSetUserResponse.seq.takeIf { it.isNotBlank() }
                            // The registration date shown is the current local time when the
                            // response arrives, formatted with the Hive locale format.
                            val date = DeviceManagement.getHiveLocaleDateFormat(HiveContext.resourceContext).format(Date())
                            val dateText: SpannableStringBuilder = SpannableStringBuilder().also { builder ->
                                val resourceString = HiveContext.resourceContext.getString(R.string.hive_device_management_153_1, date)
                                builder.append(resourceString)
                                // The bold span runs from 0 to the text length minus the
                                // argument's length. Example: a 30-character result with a
                                // 10-character date bolds characters 0 to 20. This only bolds the
                                // label when the placeholder sits at the end of the resource
                                // string.
                                builder.setSpan(StyleSpan(Typeface.BOLD), 0, resourceString.length - date.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            val deviceModelText: SpannableStringBuilder = SpannableStringBuilder().also { builder ->
                                val resourceString = HiveContext.resourceContext.getString(R.string.hive_device_management_154_1, deviceModel)
                                builder.append(resourceString)
                                builder.setSpan(StyleSpan(Typeface.BOLD), 0, resourceString.length - deviceModel.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            val a5 = A5_2_RegistrationGuideUi(
                                activity,
                                dateText,
                                deviceModelText
                            )

                            a5.show(object : OnBaseButtonListener {
                                override fun onActive(summit: Bundle?) {
                                    // On confirm the screen is finished before the success result
                                    // is reported; cancel and close report first and then finish.
                                    a5.finish()
                                    callback(true)
                                }

                                override fun onCancel() {
                                    callback(false)
                                    a5.finish()
                                }

                                override fun onClose() {
                                    callback(false)
                                    a5.finish()
                                }
                            })
                        } else {
                            // Retry, close and cancel on the error screen all end the flow here
                            // with callback(false).
                            error(deviceSetUserResponse.resultCode.toString()) {
                                callback(false)
                            }
                        }
                    }
                    } else {
                        // Reached when verification failed, was cancelled or returned no
                        // signature; A4 has already finished its own screen.
                        callback(false)
                    }
                }.start()
                // a3 is finished once the A4 flow has been started, so the code screen replaces
                // the phone screen.
                a3.finish()
            } else {
                // Known result codes get specific messages. Any other code gets a generic message
                // with the code appended, e.g. " [4001]".
                when (val resultCode = sendResponse.resultCode) {
                    -1 -> {
                        a3.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_163))
                    }
                    3015 -> {
                        a3.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_182))
                    }
                    3014 -> {
                        a3.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_183))
                    }
                    3005 -> {
                        a3.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_170))
                    }
                    else -> {
                        a3.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_130) + " [$resultCode]")
                    }
                }
            }
        }
    }

    /**
     * Shows the error screen for a code. Retry passes false, while close and cancel pass true;
     * each choice finishes the screen after notifying the caller.
     */
    fun error(errorCode: String, listener: (/*result*/Boolean) -> Unit) {
        val a6 = A6_ErrorGuideUi(activity, errorCode)
        a6.show(object : OnErrorGuideListener {
            override fun onRetry() {
                listener.invoke(false)
                a6.finish()
            }

            override fun onClose() {
                listener.invoke(true)
                a6.finish()
            }

            override fun onCancel() {
                listener.invoke(true)
                a6.finish()
            }
        })
    }
}
