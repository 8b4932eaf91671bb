/*
 * Drives the device-registration dialogs and reports a single Boolean result to the caller. start
 * shows the A5_1 screen. Its confirm button sends a deviceAdd request, and
 * RegistrationResultHandler then either shows the A5_2 guide with partly bold date and model text
 * or opens the A6 error guide, whose confirm shows A5_1 again. The A5_2 buttons can report
 * success, resend the request, or run PinChange before resending. Every ending goes through
 * callback, which clears listener after its first use, so later results are dropped.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import com.prilerex.hivecore.HiveContext
import com.prilerex.hiveprotocol.authv4.DeviceAdd
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.A5_1_DeviceRegistrationUi
import com.galvivo.ui.devicemanagement.A5_2_RegistrationGuideUi
import com.galvivo.ui.devicemanagement.A6_ErrorGuideUi
import com.galvivo.ui.devicemanagement.A6_NotSuccessfullyUi
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnErrorGuideListener
import java.util.Date

/**
 * activity hosts every screen. account and signature are passed unchanged to each deviceAdd
 * request. listener is set to null by callback once it has been used.
 */
class A5_DeviceRegistration(private val activity: Activity
                            , private val account: HiveLifecycle.HiveAccount
                            , private val signature: String
                            , private var listener: ((Boolean) -> Unit)?) {

    /**
     * Built once and reused: after a failed request the same instance is shown again with a fresh
     * button listener. The name falls back to an empty string when the model is null.
     */
    val a5_1 = A5_1_DeviceRegistrationUi(activity, Android.getDeviceModel() ?: "")

    /**
     * Fires once: the first call forwards result and clears listener, so calls from later button
     * paths do nothing.
     */
    fun callback(result: Boolean){
        listener?.invoke(result)
        listener = null
    }

    fun start() {
        a5_1.show(A5_1_ButtonListener())
    }

    /**
     * The listener parameter here is separate from the field used by callback.
     * A6_ErrorGuideListener gives it true on confirm and false on cancel or close.
     */
    fun error(errorCode: String, listener: (Boolean) -> Unit) {
        val errorGuideUi = A6_ErrorGuideUi(activity, errorCode).also {
            it.show(A6_ErrorGuideListener(listener, it))
        }
    }

    private inner class A5_1_ButtonListener: OnBaseButtonListener{
        override fun onActive(summit: Bundle?) {
            // Takes the name from the submitted Bundle key "deviceName", then the device model,
            // then an empty string.
            val deviceName: String = summit?.getString("deviceName") ?: (Android.getDeviceModel() ?: "")

            DeviceManagementNetwork.deviceAdd(account
                , signature
                , DeviceManagement.key
                , deviceName
                , RegistrationResultHandler(deviceName))
        }

        /**
         * Cancel and close both end the flow as not registered and close A5_1.
         */
        override fun onCancel() {
            callback(false)
            a5_1.finish()
        }

        override fun onClose() {
            callback(false)
            a5_1.finish()
        }
    }

    /**
     * Keeps deviceName so that the success screen shows the same name that was sent in the
     * request.
     */
    private inner class RegistrationResultHandler(private val deviceName: String) : (DeviceAdd.DeviceAddResponse) -> Unit{
        override fun invoke(data: DeviceAdd.DeviceAddResponse) {
            if(data.isSuccess) {
                // A blank seq is stored as null, so an empty value is never saved as the sequence.
                DeviceManagement.setMySeq(data.seq.ifBlank { null })

                val lastDate = DeviceManagement.getHiveLocaleDateFormat(HiveContext.resourceContext).format(Date())
                val lastDateText = SpannableStringBuilder().apply {
                    HiveContext.resourceContext.getString(R.string.hive_device_management_153_1, lastDate).also {
                        append(it)
                        // The bold span covers everything except the last lastDate.length
                        // characters. The date stays plain only if the resource puts it at the
                        // end. For example, a 20-character string with a 10-character date makes
                        // characters 0 to 9 bold.
                        setSpan(StyleSpan(Typeface.BOLD), 0, it.length - lastDate.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                }
                val deviceModelText = SpannableStringBuilder().apply {
                    HiveContext.resourceContext.getString(R.string.hive_device_management_154_1, deviceName).also {
                        append(it)
                        setSpan(StyleSpan(Typeface.BOLD), 0, it.length - deviceName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                A5_2_RegistrationGuideUi(activity, lastDateText, deviceModelText).also {
                    it.show(A5_2_ButtonListener(it))
                }
            }
            else{
                // On failure, confirming the error guide shows A5_1 again with a new listener so
                // the user can retry. Cancel or close report false.
                error(data.resultCode.toString()){
                    if(it) a5_1.show(A5_1_ButtonListener())
                    else callback(false)
                }
            }
            // Runs on both branches, so A5_1 is closed when the reply arrives. Any retry from the
            // error guide shows it again later.
            a5_1.finish()
        }
    }

    /**
     * ui is the guide shown after a successful deviceAdd, and each button path below finishes it.
     */
    private inner class A5_2_ButtonListener(private val ui: A5_2_RegistrationGuideUi): OnBaseButtonListener{
        /**
         * Closing the guide reports true, because it is only shown after deviceAdd succeeded.
         */
        override fun onClose() {
            callback(true)
            ui.finish()
        }

        override fun onCancel() {
            // The confirm button of the not-successful guide resends deviceAdd using the model
            // name. Cancel or close still report true, matching the successful request that opened
            // this guide.
            val errorGuide = A6_NotSuccessfullyUi(activity)
            errorGuide.show(object: OnErrorGuideListener{
                override fun onActive(summit: Bundle?) {
                    val deviceName = Android.getDeviceModel() ?: ""
                    // A new RegistrationResultHandler takes the reply, so the success or error
                    // screens appear again. callback is not called on this path.
                    DeviceManagementNetwork.deviceAdd(account
                        , signature
                        , DeviceManagement.key
                        , deviceName
                        , RegistrationResultHandler(deviceName))
                    ui.finish()
                    errorGuide.finish()
                }

                override fun onCancel() {
                    callback(true)
                    ui.finish()
                    errorGuide.finish()
                }

                override fun onClose() {
                    callback(true)
                    ui.finish()
                    errorGuide.finish()
                }
            })
        }

        override fun onActive(summit: Bundle?) {
            // Like cancel, confirm opens the not-successful guide, but its confirm button runs
            // PinChange before resending.
            val errorGuide = A6_NotSuccessfullyUi(activity)
            errorGuide.show(object: OnErrorGuideListener{
                override fun onActive(summit: Bundle?) {
                    // deviceAdd is resent only when PinChange reports true. If it reports false,
                    // the flow ends with true.
                    PinChange.start(activity, account, DeviceManagement.getCountryCode(activity), DeviceManagement.getAreaCode(activity)) {
                        if(it){
                            val deviceName = Android.getDeviceModel() ?: ""
                            DeviceManagementNetwork.deviceAdd(account
                                , signature
                                , DeviceManagement.key
                                , deviceName
                                , RegistrationResultHandler(deviceName))
                            ui.finish()
                            errorGuide.finish()
                        }
                        else{
                            callback(true)
                            ui.finish()
                            errorGuide.finish()
                        }
                    }
                }

                override fun onCancel() {
                    callback(true)
                    ui.finish()
                    errorGuide.finish()
                }

                override fun onClose() {
                    callback(true)
                    ui.finish()
                    errorGuide.finish()
                }
            })
        }
    }

    /**
     * Maps the error guide's buttons to the listener given to error: confirm gives true, cancel
     * and close give false. The guide is finished in every case.
     */
    private inner class A6_ErrorGuideListener(private val listener: (Boolean) -> Unit
                                              , private val ui: A6_ErrorGuideUi): OnErrorGuideListener{
        override fun onActive(summit: Bundle?) {
            listener.invoke(true)
            ui.finish()
        }

        override fun onCancel() {
            listener.invoke(false)
            ui.finish()
        }

        override fun onClose() {
            listener.invoke(false)
            ui.finish()
        }
    }
}
