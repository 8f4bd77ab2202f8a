/*
 * Builds TeamCheckInDetailViewModel instances for Dagger from a check-in repository and a reminder
 * scheduler. Each of the two is drawn from a provider that the factory keeps from construction.
 * The static create method is the only way to obtain a factory. get resolves both dependencies on
 * each call, and newInstance makes the constructor call itself.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.notification.TiduanCheckInReminderScheduler;
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamCheckInDetailViewModel_Factory implements Factory<TeamCheckInDetailViewModel> {
  private final Provider<TiduanCheckInRepository> checkInRepositoryProvider;

  private final Provider<TiduanCheckInReminderScheduler> reminderSchedulerProvider;

  /**
   * Private so that instances come only through create.
   */
  private TeamCheckInDetailViewModel_Factory(
      Provider<TiduanCheckInRepository> checkInRepositoryProvider,
      Provider<TiduanCheckInReminderScheduler> reminderSchedulerProvider) {
    this.checkInRepositoryProvider = checkInRepositoryProvider;
    this.reminderSchedulerProvider = reminderSchedulerProvider;
  }

  @Override
  public TeamCheckInDetailViewModel get() {
    return newInstance(checkInRepositoryProvider.get(), reminderSchedulerProvider.get());
  }

  public static TeamCheckInDetailViewModel_Factory create(
      Provider<TiduanCheckInRepository> checkInRepositoryProvider,
      Provider<TiduanCheckInReminderScheduler> reminderSchedulerProvider) {
    return new TeamCheckInDetailViewModel_Factory(checkInRepositoryProvider, reminderSchedulerProvider);
  }

  public static TeamCheckInDetailViewModel newInstance(TiduanCheckInRepository checkInRepository,
      TiduanCheckInReminderScheduler reminderScheduler) {
    return new TeamCheckInDetailViewModel(checkInRepository, reminderScheduler);
  }
}
