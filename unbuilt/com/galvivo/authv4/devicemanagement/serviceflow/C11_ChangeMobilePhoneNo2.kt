/*
 * Runs the SMS-code screen of a phone-number change and hands off to C12 when the code is
 * verified. start shows the C11 screen labelled "+code number". Resend calls smsSend, whose
 * handler stores the new signature and resets the timer. Confirm calls smsVerify with the entered
 * code and the current signature. A successful verify starts C12_ChangeMobilePhoneNo3 with that
 * signature and a PhoneNoChangeCallback built from this object, then closes C11. callback reports
 * false on cancel and null on close, and fires at most once.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.authv4.SmsSend
import com.prilerex.hiveprotocol.authv4.SmsVerify
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.C11_ChangeMobilePhoneNo2Ui
import com.galvivo.ui.devicemanagement.model.OnChangeMobilePhoneNo2Listener

/**
 * signature may start as null, in which case verification fails locally until a resend supplies
 * one. listener takes a nullable Boolean, so cancel (false) and close (null) can be told apart.
 */
class C11_ChangeMobilePhoneNo2(private val activity: Activity
                            , private val account: HiveLifecycle.HiveAccount
                            , private val phoneCode: String
                            , private val phoneNumber: String
                            , private var signature: String? = null
                            , private var listener: ((Boolean?) -> Unit)?) {

    val c11 = C11_ChangeMobilePhoneNo2Ui(activity, "+$phoneCode $phoneNumber")

    /**
     * Forwards the result once and then clears listener, so any later call does nothing.
     */
    fun callback(result: Boolean?){
        listener?.invoke(result)
        listener = null
    }

    fun start() {
        c11.show(object: OnChangeMobilePhoneNo2Listener {
            override fun onResend() {
                smsSend()
            }

            // Opens a support page with ACTION_VIEW in a new task and leaves this screen open.
            override fun onContactCustomerSupport() {
                Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/ask")).also {
                    it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivityCatching(it)
                }
            }

            override fun onActive(summit: Bundle?) {
                // Reads the code from the Bundle key "code". A missing value is handled in
                // smsVerify.
                smsVerify(summit?.getString("code"))
            }

            override fun onCancel() {
                callback(false)
                c11.finish()
            }

            override fun onClose() {
                callback(null)
                c11.finish()
            }

        })
    }

    private fun smsSend(){
        // Only the account and the sub-command string are given; username and phoneNumber are
        // passed as null.
        DeviceManagementNetwork.smsSend(account = account, username = null, phoneNumber = null
            , subCmdProtocol = "device/modify-user", responseHandler = SmsSendHandler())
    }

    private inner class SmsSendHandler: (SmsSend.SmsSendResponse) -> Unit{
        override fun invoke(data: SmsSend.SmsSendResponse) {
            if(data.isSuccess){
                // Replaces the stored signature, so the next smsVerify is paired with this send.
                signature = data.signature
                c11.setTimerReset()
            }
            else{
                // Each listed result code has its own message. The fallback appends the number in
                // brackets; for example, code 4001 shows the generic message followed by "
                // [4001]".
                when(data.resultCode){
                    3015 -> c11.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_182))
                    3005 -> c11.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_170))
                    3014 -> c11.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_183))
                    -1 -> c11.setError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_163))
                    else -> c11.setError(true, "${HiveContext.resourceContext.getString(R.string.hive_device_management_130)} [${data.resultCode}]")
                }
            }
        }
    }

    private fun smsVerify(code: String?){
        // Copying signature into a local value means the null check, the request and the handler
        // all use the same signature, even if a resend replaces the field meanwhile.
        val localSig = signature
        // A missing code or signature shows the verify error without making any network call.
        if(code == null || localSig == null) {
            c11.setVerifyError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_120))
            return
        }

        DeviceManagementNetwork.smsVerify(account = account
            , signature = localSig
            , smsVerifyCode = code
            , responseHandler = SmsVerifyHandler(localSig))

    }

    /**
     * Holds the signature sent with this request rather than the field, so C12 receives the one
     * that was actually verified.
     */
    private inner class SmsVerifyHandler(private val localSig: String): (SmsVerify.SmsVerifyResponse) -> Unit{
        override fun invoke(data: SmsVerify.SmsVerifyResponse) {
            if(data.isSuccess){
                C12_ChangeMobilePhoneNo3(activity
                    , account
                    , phoneCode
                    , phoneNumber
                    , localSig
                    , PhoneNoChangeCallback(this@C11_ChangeMobilePhoneNo2)
                ).also {
                    it.start()
                    // C11 is finished after C12 starts, and callback is not called on this path.
                    c11.finish()
                }

            }
            else{
                // -1 has its own message, and every other failure shows the generic verify error.
                when(data.resultCode){
                    -1 -> c11.setVerifyError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_163))
                    else -> c11.setVerifyError(true, HiveContext.resourceContext.getString(R.string.hive_device_management_120))
                }
            }
        }

    }

}
