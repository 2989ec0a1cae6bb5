package app.io

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import tech.telbebex.livechat.app.R
import tech.telbebex.livechat.app.app.AppData

/**
 * One channel id shared by every call notification.
 */
private const val CHANNEL_ID = "call"

/**
 * Shows a call notification; tapping it starts intent, which carries the notification's id as the "notifyId"
 * extra. Each one gets a new id, kept in AppData.notifyId for the call screen to cancel.
 */
fun showNotification(context: Context, title: String, text: String, intent: Intent) {
    // Incremented first, so the extra, the PendingIntent request code and the notification id all
    // use the same new value.
    AppData.notifyId++
    intent.putExtra(AppData.notifyIdStr, AppData.notifyId)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating an existing channel again does not change its importance; only the first
        // creation sets it.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "通话邀请", NotificationManager.IMPORTANCE_HIGH))
    }
    // A distinct request code per notification keeps FLAG_UPDATE_CURRENT from overwriting the
    // extras of an earlier one.
    val pendingIntent = PendingIntent.getActivity(context, AppData.notifyId, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.logo)
        .setContentTitle(title)
        .setContentText(text)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setContentIntent(pendingIntent)
        .setFullScreenIntent(pendingIntent, true)
        .setAutoCancel(true)
        .build()
    NotificationManagerCompat.from(context).notify(AppData.notifyId, notification)
}
