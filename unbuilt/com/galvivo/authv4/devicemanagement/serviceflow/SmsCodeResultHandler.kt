/*
 * Continues the B1_NotRegisteredDevice flow after SMS verification. With success and a signature
 * it sends deviceAdd and passes the reply to DeviceAddResultHandler. Otherwise it reports false
 * through device.callback.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.base.Android

internal class SmsCodeResultHandler(private val device: B1_NotRegisteredDevice) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, signatureSms: String?) {
        // Success without a signature is treated as failure.
        if (success && signatureSms != null) {
            // When the model is null, the name falls back to "Android " plus the OS version. The
            // same value is sent in the request and shown on the success screen.
            val deviceModel = Android.getDeviceModel() ?: "Android ${Android.getOSVersion()}"
            DeviceManagementNetwork.deviceAdd(
                account = device.account, signature = signatureSms,
                responseHandler = DeviceAddResultHandler(deviceModel, device),
                key = DeviceManagement.key, deviceModel = deviceModel
            )
        } else {
            device.callback(false)
        }
    }

}
