/*
 * Turns a stored reminder snapshot into a posted notification. postCheckInReminder checks
 * permission first and returns early when posting is not allowed. It then makes sure the channel
 * exists, rebuilds the snapshot's preference key, and builds the body text and a launch intent.
 * One request code, computed from that key, serves both as the PendingIntent request code and as
 * the notification id, so a reminder with an equal code replaces the earlier one.
 */
package com.elberia.tiduan.core.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.elberia.tiduan.R
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Posts check-in reminders on their own channel. A reminder opens the app's launcher activity with
 * the snapshot's key, date, type and task ids as extras.
 */
@Singleton
class TiduanNotificationRepository @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    /**
     * From Android 13 the runtime permission is needed as well as notifications being enabled.
     */
    fun canPostNotifications(): Boolean {
        // Both checks must pass from Android 13; on older versions the permission check is skipped
        // and the enabled switch alone decides.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun postCheckInReminder(snapshot: TiduanCheckInReminderSnapshot) {
        // Nothing is reported to the caller when posting is blocked; the reminder is simply
        // dropped.
        if (!canPostNotifications()) return
        ensureCheckInReminderChannel()
        // The key is rebuilt from the snapshot's own user, date and type, so the extra names the
        // same preference the snapshot is stored under.
        val snapshotKey = TiduanCheckInReminderSnapshotKey(
            userId = snapshot.userId,
            localDate = snapshot.localDate,
            reminderType = snapshot.reminderType,
        ).preferenceKey
        val requestCode = notificationRequestCode(snapshotKey)
        val body = formatTiduanCheckInReminderBody(snapshot.tasks, snapshot.reminderType)
        // distinct() collapses repeats, so three tasks in one team give a single id and the team
        // extra below is set.
        val teamIds = snapshot.tasks.map { it.teamId }.distinct()
        // getLaunchIntentForPackage may return null, and the notification is then posted without a
        // tap action. NEW_TASK is needed to start an activity from a non-activity context, and
        // CLEAR_TOP reuses an existing launcher activity.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(TiduanCheckInReminderExtraSnapshotKey, snapshotKey)
            putExtra(TiduanCheckInReminderExtraTaskIds, snapshot.tasks.map { it.taskId }.toTypedArray())
            putExtra(TiduanCheckInReminderExtraLocalDate, snapshot.localDate)
            putExtra(TiduanCheckInReminderExtraReminderType, snapshot.reminderType)
            // A team is named only when every task in the reminder belongs to it.
            if (teamIds.size == 1) putExtra(TiduanCheckInReminderExtraTeamId, teamIds.first())
        }
        val notification = NotificationCompat.Builder(context, TiduanCheckInReminderChannelId)
            .setSmallIcon(R.drawable.ic_notification_check_in_reminder)
            .setContentTitle(TiduanCheckInReminderTitle)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .apply {
                if (launchIntent != null) {
                    // FLAG_UPDATE_CURRENT swaps the extras of a pending intent with an equal
                    // request code. FLAG_IMMUTABLE is required for pending intents from Android
                    // 12.
                    setContentIntent(
                        PendingIntent.getActivity(
                            context,
                            requestCode,
                            launchIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        ),
                    )
                }
            }
            .build()
        // The id matches the pending intent's request code.
        context.getSystemService(NotificationManager::class.java)!!.notify(requestCode, notification)
    }

    private fun ensureCheckInReminderChannel() {
        // Importance takes effect only when the channel is first created; later calls do not
        // override the user's channel settings.
        val channel = NotificationChannel(
            TiduanCheckInReminderChannelId,
            context.getString(R.string.notification_check_in_reminder_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.notification_check_in_reminder_channel_description)
        }
        // Creating a channel that exists already only updates its name and description.
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }
}
