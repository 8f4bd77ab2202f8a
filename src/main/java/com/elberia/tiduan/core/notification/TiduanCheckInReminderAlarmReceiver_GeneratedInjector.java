/*
 * Declares the single method through which a TiduanCheckInReminderAlarmReceiver gets its members
 * injected.
 */
package com.elberia.tiduan.core.notification;

public interface TiduanCheckInReminderAlarmReceiver_GeneratedInjector {
  void injectTiduanCheckInReminderAlarmReceiver(
      TiduanCheckInReminderAlarmReceiver tiduanCheckInReminderAlarmReceiver);
}
