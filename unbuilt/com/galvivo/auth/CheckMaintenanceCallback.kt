/*
 * Handles the result of a maintenance-notice request. It first sends a funnel analytics event,
 * then sorts the response into one of four outcomes: network failure, server failure, no notice to
 * show, or a notice to show. For a notice, it maps the default action and any extra buttons from
 * the response into a MaintenanceDialog model. When isShow is true, that model goes to
 * CheckMaintenanceUpdateFlow through AppUpdate.launchAppUpdateFlow; otherwise success is reported
 * directly. Every direct report is posted to the main looper, so listener.onAuthMaintenance runs
 * on the main thread whatever thread invoked this callback.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetNotice

/**
 * Implemented as a function type, so an instance can be passed wherever a (GetNotice,
 * AuthMaintenanceInfo?) callback is expected; isShow decides whether a shown notice becomes an
 * update flow or only a success result.
 */
internal class CheckMaintenanceCallback(
    private val isShow: Boolean,
    private val apiName: String,
    private val listener: Auth.AuthMaintenanceListener
) : (GetNotice, Auth.AuthMaintenanceInfo?) -> Unit {
    override fun invoke(notice: GetNotice, info: Auth.AuthMaintenanceInfo?) {
        // Sent on every invocation before any check, including network failures and responses
        // whose notice_show is not 1.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)
        // Success is checked at two levels: result.isSuccess is the transport outcome (failure
        // reports code -98 with the result text), and response.isSuccess is the server answer
        // (failure reports -8 with the notice text).
        if (notice.response.result.isSuccess) {
            if (notice.response.isSuccess) {
                //notice show 가 false 이면 무시하고 success 처리
                if (notice.response.notice_show == 1) {

                    //action of the default button, EXIT when unknown
                    val action = when (notice.response.notice_action) {
                        // Only codes 1 to 3 have fixed mappings; for example, notice_action 0 or 4
                        // falls to the else branch and yields EXIT.
                        1 -> MaintenanceDialog.MaintenanceActionType.OPEN_URL
                        2 -> MaintenanceDialog.MaintenanceActionType.EXIT
                        3 -> MaintenanceDialog.MaintenanceActionType.DONE
                        else -> MaintenanceDialog.MaintenanceActionType.EXIT
                    }
                    //extra buttons
                    val exButtons = mutableListOf<MaintenanceDialog.MaintenanceExtraButton>().apply {
                        // A null button_list leaves exButtons empty; each entry is parsed inside
                        // its own try, so one bad element is logged and skipped without dropping
                        // the rest.
                        notice.response.button_list?.let {
                            val count = it.length()
                            for (i in 0 until count) {
                                try {
                                    // optJSONObject yields null for an element that is not an
                                    // object, and that element is skipped silently rather than
                                    // logged.
                                    val item = it.optJSONObject(i)
                                    // Unlike the default button, an extra button whose action code
                                    // findValue cannot match becomes DONE, not EXIT; a missing url
                                    // or button label becomes an empty string through optString.
                                    item?.let { json ->
                                        this.add(
                                            MaintenanceDialog.MaintenanceExtraButton(
                                                MaintenanceDialog.MaintenanceActionType.findValue(
                                                    json.optInt("action")
                                                ) ?: MaintenanceDialog.MaintenanceActionType.DONE,
                                                json.optString("url"),
                                                json.optString("button")
                                            )
                                        )
                                    }
                                } catch (e: Exception) {
                                    LoggerImpl.w(Auth.TAG, "[checkMaintenance] exButtons parse Exception: $e")
                                }
                            }
                        }
                    }

                    //create maintenance model
                    val dialogModel = MaintenanceDialog.MaintenanceModel(
                        noticeTitle = notice.response.notice_title,
                        noticeMessage = notice.response.notice_message,
                        noticeButton = notice.response.notice_button,
                        action = action,
                        url = notice.response.notice_url,
                        time = notice.response.remaining_time,
                        exButtons = exButtons
                    )

                    //createdialog
                    if (isShow) {
                        // No listener call is made here on this path; the listener, raw notice,
                        // info and dialog model are all handed to CheckMaintenanceUpdateFlow, with
                        // the update type derived from info.
                        AppUpdate.launchAppUpdateFlow(
                            appUpdateType = AppUpdate.appUpdateType(info),
                            onAuthMaintenanceUpdateFlow = CheckMaintenanceUpdateFlow(
                                getNotice = notice,
                                apiName = apiName,
                                listener = listener,
                                maintenanceInfo = info,
                                dialogModel = dialogModel
                            )
                        )
                    } else {
                        // With isShow false, a notice that should be shown still reports Success
                        // with code 0 and passes info through, whereas the notice_show != 1 branch
                        // below passes null.
                        Handler(Looper.getMainLooper()).post {
                            val resultApi = ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : $notice")

                            LoggerImpl.apiCallbackLog(Auth.TAG, apiName, resultApi.toString())
                            listener.onAuthMaintenance(resultApi, info)
                        }
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        val resultApi = ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : $notice")
                        LoggerImpl.apiCallbackLog(Auth.TAG, apiName, resultApi.toString())
                        listener.onAuthMaintenance(resultApi, null)
                    }
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    val resultApi = ResultAPI(-8, ResultAPI.Code.AuthResponseFailCheckMaintenance, "checkMaintenance server error : $notice")
                    LoggerImpl.apiCallbackLog(Auth.TAG, apiName, resultApi.toString())
                    listener.onAuthMaintenance(resultApi, null)
                }
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                val resultApi = ResultAPI(
                    -98,
                    ResultAPI.Code.AuthNetworkErrorCheckMaintenance,
                    notice.response.result.toString()
                )
                LoggerImpl.apiCallbackLog(Auth.TAG, apiName, resultApi.toString())
                listener.onAuthMaintenance(resultApi, null)
            }
        }
    }
}
