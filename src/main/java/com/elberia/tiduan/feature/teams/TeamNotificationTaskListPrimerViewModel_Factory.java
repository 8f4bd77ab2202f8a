/*
 * Dagger factory for TeamNotificationTaskListPrimerViewModel, whose only dependency is the primer
 * repository. create() captures the repository provider, and get() resolves it at call time and
 * feeds the result to newInstance.
 */
package com.elberia.tiduan.feature.teams;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamNotificationTaskListPrimerViewModel_Factory implements Factory<TeamNotificationTaskListPrimerViewModel> {
  private final Provider<TeamNotificationTaskListPrimerRepository> repositoryProvider;

  private TeamNotificationTaskListPrimerViewModel_Factory(
      Provider<TeamNotificationTaskListPrimerRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public TeamNotificationTaskListPrimerViewModel get() {
    // The provider is consulted on each call, so the ViewModel receives whatever repository
    // instance the provider hands out at that moment, shared or new.
    return newInstance(repositoryProvider.get());
  }

  public static TeamNotificationTaskListPrimerViewModel_Factory create(
      Provider<TeamNotificationTaskListPrimerRepository> repositoryProvider) {
    return new TeamNotificationTaskListPrimerViewModel_Factory(repositoryProvider);
  }

  public static TeamNotificationTaskListPrimerViewModel newInstance(
      TeamNotificationTaskListPrimerRepository repository) {
    return new TeamNotificationTaskListPrimerViewModel(repository);
  }
}
