package com.minevel.aiqua.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.JobIntentService
import com.minevel.aiqua.sdk.inapp.ImageCache
import com.minevel.common.MinevelLogger.Loggers
import java.io.IOException
import org.json.JSONObject

/**
 * Posts the push that comes with action "QG" (its JSON in the "message" extra) as StandardCreative
 * describes it, and keeps the JSON in the NotificationStore. An image or sound that cannot be had
 * is left out.
 */
class NotificationJobIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        if (intent.action != "QG") {
            return
        }
        try {
            val json = JSONObject(intent.getStringExtra("message") ?: return)
            val creative = StandardCreative(json)
            if (creative.channelId.isEmpty()) {
                creative.channelId = "qg_default"
            }
            val importance =
                if (creative.headsUp) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(creative.channelId, creative.channelId, importance)
            val builder = Notification.Builder(this, creative.channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(creative.title)
                .setContentText(creative.message)
                .setSubText(creative.subText.ifEmpty { null })
                .setAutoCancel(true)
            ImageCache.load(this, creative.imageUrl)?.let {
                builder.setLargeIcon(ImageSoundCache.scaleForLegacyDevice(it, this))
            }
            orNull { ImageSoundCache.getImageWithAspect(this, creative.bigImageUrl, 2f) }?.let {
                builder.setStyle(Notification.BigPictureStyle().bigPicture(it))
            }
            orNull {
                if (ImageSoundCache.downloadSound(this, creative.soundUrl))
                    ImageSoundCache.getFileUri(this, ImageSoundCache.soundFilePath(this, creative.soundUrl)) else null
            }?.let {
                channel.setSound(it, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            }
            if (creative.deepLink.isNotEmpty()) {
                val open = Intent(Intent.ACTION_VIEW, Uri.parse(creative.deepLink))
                builder.setContentIntent(
                    PendingIntent.getActivity(this, creative.notificationId.toInt(), open, PendingIntent.FLAG_IMMUTABLE)
                )
            }
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
            manager.notify(creative.notificationId.toInt(), builder.build())
            NotificationStore.storeNotification(this, json)
        } catch (t: Throwable) {
            Loggers.e(t, "Exception in posting the notification")
        }
    }

    private fun <T> orNull(load: () -> T?): T? = try {
        load()
    } catch (e: IOException) {
        Loggers.d(e, "notification resource failed")
        null
    }

    companion object {
        @JvmStatic
        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, NotificationJobIntentService::class.java, 1000, intent)
        }
    }
}
