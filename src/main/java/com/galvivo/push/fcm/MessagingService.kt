/*
 * Turns an incoming data message into an Intent whose extras copy the payload, converts a few
 * numeric keys and assigns a notice id. PushConfig's two receive steps then refine it, and unless
 * the result opts out it sets the push type and rebroadcasts the extras inside this app.
 * Uninstall-tracking messages are dropped, and a notification payload is only logged.
 */
package com.galvivo.push.fcm

import android.content.Context
import android.content.Intent

import com.prilerex.hivecore.HiveCoreInitializer
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushConfig

class MessagingService : FirebaseMessagingService() {

    private val TAG = "FirebaseMsgService"


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if(remoteMessage.data.containsKey("af-uinstall-tracking"))
            return
        // Reuses the shared init context when set; otherwise it stores the application context
        // there and uses baseContext locally.
        val context: Context = if (HiveCoreInitializer.isInitContextInitialized) {
            HiveCoreInitializer.initContext
        } else{
            baseContext.apply {
                HiveCoreInitializer.initContext = this.applicationContext
            }
        }
        // Check if message contains a data payload.
        LoggerImpl.d(TAG, "From: " + remoteMessage.from)
        val data = remoteMessage.data
        if (data.isNotEmpty()) {
            LoggerImpl.d(TAG, "Message data payload: $data")
            val pushIntent = Intent()
            for (k in data.keys) {
                LoggerImpl.i(TAG, "$k = ${data[k]}")
                pushIntent.putExtra(k, data[k])
            }
            // Both conversions share one try, so a non-numeric buckettype also leaves bucketsize
            // as a String extra.
            try{
                val bucketType = pushIntent.getStringExtra("buckettype")
                bucketType?.let{
                    pushIntent.putExtra("buckettype", Integer.parseInt(it))
                }
                val bucketSize = pushIntent.getStringExtra("bucketsize")
                bucketSize?.let{
                    pushIntent.putExtra("bucketsize", Integer.parseInt(it))
                }
            } catch (e: Exception){

            }
            pushIntent.putExtra("isRemotePush", true)
            // The default equals the value for a missing noticeID, 1 + 1000000; a non-numeric
            // noticeID keeps it too. For example, "42" becomes Int 1000042.
            var noticeId = 1100001
            try {
                noticeId = (pushIntent.getStringExtra("noticeID") ?: "1").toInt() + 1000000
            } catch (e: Exception) {}
            pushIntent.putExtra("noticeID", noticeId)

            // 확장 데이터 셋팅
            val receivedIntent = PushConfig.setReceiveDataNew(context, pushIntent)
            // A null result from setReceiveData ends processing.
            val resultIntent = PushConfig.setReceiveData(context, receivedIntent) ?: return
            // A missing flag counts as true, so only an explicit false stops here.
            if (!resultIntent.getBooleanExtra(
                    "isRemotePushOperation",
                    true
                )
            ) {
                return
            }
            LoggerImpl.i(TAG, "setPushType")
            PushConfig.setPushType(context, resultIntent)

            // 확장 데이터 셋팅 후 브로드캐스팅 처리
            val action =
                resultIntent.getStringExtra("broadcastAction")
            if (action != null && action.isNotBlank()) {
                LoggerImpl.i(
                    TAG,
                    "start broadcasting : $action"
                )
                val broadcast =
                    Intent(action)
                // Limits delivery to receivers in this app's own package.
                broadcast.setPackage(context.packageName)
                broadcast.putExtras(resultIntent)
                LoggerImpl.i(TAG, "context.getPackageName() : ${context.packageName}")
                context.sendBroadcast(broadcast)
            }
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            LoggerImpl.d(TAG, "Message Notification Body: ${it.body}")
        }

    }
}
