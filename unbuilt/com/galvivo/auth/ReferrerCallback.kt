/*
 * Handles a referrer response as a function object. On success it records that the referrer was
 * sent and writes the properties out.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.Referrer

internal object ReferrerCallback : (Referrer) -> Unit {
    override fun invoke(referrer: Referrer) {
        // Failed responses change nothing, so the stored flag stays as it was.
        if (referrer.response.isSuccess) {
            LoggerImpl.i(Auth.TAG, "[initialize] Call referrer API success")
            Property.INSTANCE.setValue("auth.is_sent_referrer", "true")
            Property.INSTANCE.writeProperties()
        }
    }
}
