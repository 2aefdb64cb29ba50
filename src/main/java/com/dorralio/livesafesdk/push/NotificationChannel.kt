/*
 * Prepares notification builders for the platform version. On API 26 and above,
 * setNotificationChannel registers a channel with default importance, a blue light and private
 * lock-screen visibility, then binds the builder to it. The channel's ID and name are both
 * PRIMARY_CHANNEL. safeBuild picks the small icon by API level. Call setNotificationChannel before
 * the builder is built, or notifications on API 26 and above carry no channel.
 */
package com.dorralio.livesafesdk.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.dorralio.livesafesdk.R

class NotificationChannel {
  companion object {
    @JvmStatic
    var PRIMARY_CHANNEL = "safety"
      private set

    @JvmStatic
    fun setNotificationChannel(context: Context, builder: NotificationCompat.Builder) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        val name = PRIMARY_CHANNEL
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = android.app.NotificationChannel(PRIMARY_CHANNEL, name, importance)
        // Configure the notification channel.
        channel.setLightColor(Color.BLUE)
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        // Below API 26 the builder is returned unchanged, because channels don't exist there.
        builder.setChannelId(PRIMARY_CHANNEL)
      }
    }

    @JvmStatic
    fun safeBuild(builder: NotificationCompat.Builder, drawable: Int): NotificationCompat.Builder {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        return builder.setSmallIcon(drawable)
      }
      return builder.setSmallIcon(R.drawable.ic_notification_circle)
    }
  }
}
