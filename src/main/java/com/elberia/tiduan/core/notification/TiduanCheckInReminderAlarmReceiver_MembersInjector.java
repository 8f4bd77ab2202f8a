/*
 * Fills the scheduler field of an already constructed TiduanCheckInReminderAlarmReceiver.
 * injectMembers obtains a scheduler from the stored provider and passes it to the static
 * injectScheduler, which writes the field.
 */
package com.elberia.tiduan.core.notification;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class TiduanCheckInReminderAlarmReceiver_MembersInjector implements MembersInjector<TiduanCheckInReminderAlarmReceiver> {
  private final Provider<TiduanCheckInReminderScheduler> schedulerProvider;

  private TiduanCheckInReminderAlarmReceiver_MembersInjector(
      Provider<TiduanCheckInReminderScheduler> schedulerProvider) {
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public void injectMembers(TiduanCheckInReminderAlarmReceiver instance) {
    injectScheduler(instance, schedulerProvider.get());
  }

  public static MembersInjector<TiduanCheckInReminderAlarmReceiver> create(
      Provider<TiduanCheckInReminderScheduler> schedulerProvider) {
    return new TiduanCheckInReminderAlarmReceiver_MembersInjector(schedulerProvider);
  }

  public static void injectScheduler(TiduanCheckInReminderAlarmReceiver instance,
      TiduanCheckInReminderScheduler scheduler) {
    // This is a direct field write, so the field cannot be private. Until this runs, the
    // receiver's scheduler keeps the value it had after construction.
    instance.scheduler = scheduler;
  }
}
