/*
 * Handles a deviceAdd reply in the B1_NotRegisteredDevice flow. On success it stores the returned
 * seq, treating a blank value as null. It then builds two styled lines, today's date in the Hive
 * locale format and the given name, each with the text before the value in bold, and shows the
 * A5_2 guide with DeviceAddGuideButtonListener. On failure it passes the result code as a string
 * to device.error, with DeviceAddErrorRetry as the listener.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import com.prilerex.hivecore.HiveContext
import com.prilerex.hiveprotocol.authv4.DeviceAdd
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.A5_2_RegistrationGuideUi
import java.util.Date

internal class DeviceAddResultHandler(
    private val defaultName: String,
    private val device: B1_NotRegisteredDevice,
) : (DeviceAdd.DeviceAddResponse) -> Unit {
    override fun invoke(data: DeviceAdd.DeviceAddResponse) {
        when (data.isSuccess) {
            true -> {
                DeviceManagement.setMySeq(data.seq.ifBlank { null })

                val lastDate = DeviceManagement.getHiveLocaleDateFormat(HiveContext.resourceContext).format(Date())

                val lastDateText = SpannableStringBuilder().apply {

                    val resourceString = HiveContext.resourceContext.getString(R.string.hive_device_management_153_1, lastDate)
                    append(resourceString)
                    // The bold span ends where the trailing date starts. For example, a
                    // 24-character string with a 10-character date makes characters 0 to 13 bold.
                    // The split is correct only if the resource puts the date last.
                    setSpan(StyleSpan(Typeface.BOLD), 0, resourceString.length - lastDate.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                val deviceModelText = SpannableStringBuilder().apply {
                    val resourceString = HiveContext
                        .resourceContext
                        .getString(R.string.hive_device_management_154_1, defaultName)
                    append(resourceString)
                    // The same rule applies to the name: the plain part is exactly defaultName
                    // only if the formatted text ends with it.
                    setSpan(StyleSpan(Typeface.BOLD), 0, resourceString.length - defaultName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                A5_2_RegistrationGuideUi(device.activity, lastDateText, deviceModelText).also { ui ->
                    ui.show(DeviceAddGuideButtonListener(device, ui))
                }
            }

            false -> {
                device.error(errorCode = data.resultCode.toString()
                    , listener = DeviceAddErrorRetry(device))
            }
        }
    }
}
