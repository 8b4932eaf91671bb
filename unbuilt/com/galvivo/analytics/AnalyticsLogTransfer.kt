/*
 * Stamps outgoing analytics and debug log entries with shared fields (times, timezone, a random
 * id, account ids, category, server id), then queues them in the persister of one of two senders.
 * Regular analytics logs go to the back of the queue and are dropped once the in-flight plus
 * queued count reaches the queue limit. Hive and debug logs skip that check and go to the front.
 * Only the analytics sender's queue is saved to and reloaded from a file, and both senders share
 * one ready flag.
 */
package com.galvivo.analytics

import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveTime
import com.galvivo.core.put
import com.galvivo.standalone.HiveLifecycle
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object AnalyticsLogTransfer {
  private const val DEBUG_MAX_SEND_LOG_COUNT = 1000

  private const val DEBUG_MAX_SAVE_COUNT = 10000

  private const val DEBUG_DEFAULT_TIMER_SECONDS = 1.0f

  fun initialize() {}

  // Sender 생성
  internal val analyticsSender = AnalyticsLogSender(
      "/hive_analytics/", AnalyticsImpl.analyticsSendLimit,
      AnalyticsImpl.analyticsQueueLimit, AnalyticsImpl.analyticsSendCycleSeconds, false
  )

  internal val debugLogSender =
    AnalyticsLogSender(
      "/hive_log/", DEBUG_MAX_SEND_LOG_COUNT, DEBUG_MAX_SAVE_COUNT,
      DEBUG_DEFAULT_TIMER_SECONDS, true
  )

  private fun addLogBody(loggingData: JSONObject) {
    try {
      var defaultFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
      val deviceTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
      // Falls back to device time when no base time is set; KEY_is_hive_time below records which
      // clock was used.
      val hiveTime = if (HiveTime.isSetBaseTime) HiveTime.hiveTime else deviceTime

      loggingData.put(HiveKeys.KEY_dateTime, defaultFormat.format(hiveTime))
      loggingData.put(HiveKeys.KEY_device_dateTime, defaultFormat.format(deviceTime))

      // hive serverTimezoneString
      defaultFormat = SimpleDateFormat("Z", Locale.US)
      // The "Z" pattern gives an offset such as "+0900", split into "+09" and "00" to form
      // "GMT+09:00"; the split expects five characters.
      var tempString = defaultFormat.format(hiveTime)
      val preString = tempString.substring(0, 3)
      val postString = tempString.substring(3, 5)
      tempString = "GMT$preString:$postString"
      loggingData.put(HiveKeys.KEY_timezone, tempString)
      loggingData.put(HiveKeys.KEY_is_hive_time, if (HiveTime.isSetBaseTime) "Y" else "N")

      // GUID
      tempString = UUID.randomUUID().toString()
      // Removing the dashes leaves a 32-character hex id, new for every entry.
      tempString = tempString.replace("-", "")
      loggingData.put(HiveKeys.KEY_guid.value, tempString)

      // Add hive vid
      val account = HiveLifecycle.getAccount()
      val vid = account.vid.orEmpty()
      val uid = account.uid.orEmpty()
      var did = account.did.orEmpty()
      // The device id falls back to the stored properties auth.did, then authv4.did, and stays
      // empty if none has a value.
      if (did.isBlank()) {
        did = Property.INSTANCE.getValue("auth.did").orEmpty()
      }
      if (did.isBlank()) {
        did = Property.INSTANCE.getValue("authv4.did").orEmpty()
      }
      loggingData.put(HiveKeys.KEY_vid, vid)
      loggingData.put(HiveKeys.KEY_vid_type, account.vidType)
      loggingData.put(HiveKeys.KEY_uid, uid)
      loggingData.put(HiveKeys.KEY_did, did)

      // Add Category 기본값이 없다면 test 타입으로 넣어준다.
      if (!loggingData.has("category")) {
        loggingData.put(HiveKeys.KEY_category, "test")
      }

      // serverId
      loggingData.put(HiveKeys.KEY_server_id, Configuration.serverId)
    } catch (e: JSONException) {
      e.printStackTrace()
    }
  }

  fun sendAnalyticsLog(jsonLogData: JSONObject): Boolean {
    val sender = analyticsSender
    var sended = false
    // With 3 sending, 996 queued and a limit of 1000, the count is 999 and the entry is accepted;
    // at 1000 it is skipped and false is returned.
    val nowCount = sender.currentSendingCount + sender.logPersister.logCount
    if (nowCount < AnalyticsImpl.analyticsQueueLimit) {
      sended = sendAnalyticsLog(jsonLogData, false, sender.logPersister)
    }
    return sended
  }

  fun sendAnalyticsLog(logData: Map<String, Any>): Boolean {
    return sendAnalyticsLog(Android.mapToJSON(logData) as JSONObject)
  }

  fun sendAnalyticsHiveLog(jsonLogData: JSONObject): Boolean {
    return sendAnalyticsLog(jsonLogData, true, analyticsSender.logPersister)
  }

  fun sendAnalyticsLog(
    jsonLogData: JSONObject,
    isHiveLog: Boolean,
    logPersister: AnalyticsLogPersisterV2
  ): Boolean {
    addLogBody(jsonLogData)
    // The result is whatever the persister's push returns.
    return if (isHiveLog) {
      logPersister.pushFrontLogs(jsonLogData)
    } else {
      logPersister.pushBackLogs(jsonLogData)
    }
  }

  fun remainLogCount(): Int {
    return analyticsSender.logPersister.logCount
  }

  fun saveAndClearLog() {
    val sender = analyticsSender
    val logPersister = sender.logPersister
    // Nothing is written when the queue is empty.
    if (logPersister.logCount > 0) {
      logPersister.saveLogFile(true)
    }
  }

  fun loadSavedLog() {
    val sender = analyticsSender
    sender.logPersister.loadLogFile(true)
  }

  fun sendDebugLog(jsonLogData: JSONObject): Boolean {
    return sendAnalyticsLog(jsonLogData, true, debugLogSender.logPersister)
  }

  fun setSenderReadyState(readyFlag: Boolean) {
    // One flag drives both senders.
    analyticsSender.setIsReadyToSending(readyFlag)
    debugLogSender.setIsReadyToSending(readyFlag)
  }
}
