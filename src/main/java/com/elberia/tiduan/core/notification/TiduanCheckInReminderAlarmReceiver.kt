/*
 * Receives the reminder alarm broadcast, takes the snapshot key from its extras and passes it to
 * the injected scheduler's handleDueReminder on an IO coroutine. goAsync keeps the broadcast open
 * while that suspend work runs, and the finally block always ends it, even when the action does
 * not match or the key is missing.
 */
package com.elberia.tiduan.core.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint(BroadcastReceiver::class)
class TiduanCheckInReminderAlarmReceiver : Hilt_TiduanCheckInReminderAlarmReceiver() {
    @Inject
    lateinit var scheduler: TiduanCheckInReminderScheduler

    override fun onReceive(context: Context, intent: Intent) {
        // The Hilt-generated base class injects scheduler in its onReceive, so this call must come
        // before scheduler is used.
        super.onReceive(context, intent)
        // Keep the broadcast alive until the suspend work has finished.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Broadcasts with any other action are ignored.
                if (intent.action == "com.elberia.tiduan.action.CHECK_IN_REMINDER_ALARM") {
                    // A missing or blank key ends the coroutine early, and pendingResult is still
                    // finished in the finally block.
                    val snapshotKey = intent.getStringExtra("snapshotKey")
                        ?.takeIf { it.isNotBlank() }
                        ?: return@launch
                    scheduler.handleDueReminder(snapshotKey)
                }
            } finally {
                pendingResult.finish()
            }
        }
    }
}
