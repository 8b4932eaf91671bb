/*
 * Serves one picture request at a time. Either getter launches a picture app from HiveActivity's
 * most recent activity and keeps the request. onActivityResult, fed by HiveActivity, takes that
 * request back, has encode decode and shrink the bitmap, and answers the listener. The request
 * field is the only state linking the launch to its answer.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.util.Base64
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import java.io.ByteArrayOutputStream

/**
 * Takes a picture with the camera app or picks one from the gallery, scales it down to a longest
 * side and answers it Base64-encoded, once. The activity's results come in through HiveActivity.
 */
object HivePicture {

    interface HivePictureResultListener {
        fun onHivePictureResult(resultAPI: ResultAPI, base64encodeString: String?)
    }

    private const val REQUEST_CODE = 0x4850

    private class Request(val maxLongSize: Int, val fileType: String, val quality: Int, val listener: HivePictureResultListener)

    /**
     * Only one request is kept; starting another replaces it.
     */
    private var request: Request? = null

    fun getPictureFromCamera(maxLongSize: Int, fileType: String, quality: Int, listener: HivePictureResultListener) =
        start(Intent(MediaStore.ACTION_IMAGE_CAPTURE), Request(maxLongSize, fileType, quality, listener))

    fun getPictureFromGallery(maxLongSize: Int, fileType: String, quality: Int, listener: HivePictureResultListener) =
        start(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), Request(maxLongSize, fileType, quality, listener))

    private fun start(intent: Intent, request: Request) {
        try {
            // The request is kept only after the launch succeeds. A null recent activity or no
            // matching app ends in the catch and fails at once.
            HiveActivity.recentActivity!!.startActivityForResult(intent, REQUEST_CODE)
            this.request = request
        } catch (e: Exception) {
            LoggerImpl.w("[HivePicture] no picture app: $e")
            request.listener.onHivePictureResult(ResultAPI(-1, ResultAPI.Code.HivePictureFailed, "no picture app"), null)
        }
    }

    /** Takes the picture app's answer; a result for someone else is left alone. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        val request = request ?: return
        // Cleared before answering, so a repeated result for this code finds nothing.
        this.request = null
        // A cancel, missing data or an unreadable picture all become null and a HivePictureFailed
        // answer.
        val picture = try {
            if (resultCode == Activity.RESULT_OK && data != null) encode(activity, data, request) else null
        } catch (e: Exception) {
            LoggerImpl.w("[HivePicture] unreadable picture: $e")
            null
        }
        if (picture == null) {
            request.listener.onHivePictureResult(ResultAPI(-1, ResultAPI.Code.HivePictureFailed, "no picture"), null)
        } else {
            request.listener.onHivePictureResult(ResultAPI(0, ResultAPI.Code.Success, null), picture)
        }
    }

    @Suppress("DEPRECATION")
    private fun encode(activity: Activity, data: Intent, request: Request): String? {
        // A gallery pick returns a content URI to decode. The camera, given no output URI, returns
        // a small Bitmap in the extra "data".
        val picture = data.data?.let { uri -> activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
            ?: data.extras?.get("data") as? Bitmap
            ?: return null
        val longSide = maxOf(picture.width, picture.height)
        // Both sides scale by maxLongSize / longSide: 4000x3000 with maxLongSize 1000 gives
        // 1000x750. maxOf(1, …) keeps each side above zero.
        val scaled = if (longSide <= request.maxLongSize) picture else Bitmap.createScaledBitmap(
            picture,
            maxOf(1, picture.width * request.maxLongSize / longSide),
            maxOf(1, picture.height * request.maxLongSize / longSide),
            true
        )
        // Any fileType but PNG, in any letter case, becomes JPEG; PNG ignores quality.
        val format = if (request.fileType.equals("PNG", ignoreCase = true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val bytes = ByteArrayOutputStream()
        scaled.compress(format, request.quality, bytes)
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }
}
