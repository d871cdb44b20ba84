/*
 * Posts one notification per broadcast it receives. It first makes sure the "reminders" channel
 * exists on API 26 and above, then builds an auto-cancelling notification from the intent's
 * "title" and "body" extras and posts it under the "id" extra.
 */
package com.ixvodex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/** Posts the reminder that WebViewActivity.remind scheduled, with its title, body and id. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Creating a channel whose id already exists does not add
        // a second one.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(NotificationChannel("reminders", "Reminders", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val n = NotificationCompat.Builder(ctx, "reminders")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("body"))
            .setAutoCancel(true)
            .build()
        // With no "id" extra the id is 0. Posting again with the same id replaces the earlier
        // notification, and cancelling needs that same id.
        nm.notify(intent.getIntExtra("id", 0), n)
    }
}
