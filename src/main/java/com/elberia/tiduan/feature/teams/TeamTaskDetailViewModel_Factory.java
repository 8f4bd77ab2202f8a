/*
 * Builds TeamTaskDetailViewModel instances. create wraps a TiduanCheckInRepository provider, and
 * each get pulls one repository from it and passes it to newInstance, which calls the constructor.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamTaskDetailViewModel_Factory implements Factory<TeamTaskDetailViewModel> {
  private final Provider<TiduanCheckInRepository> checkInRepositoryProvider;

  private TeamTaskDetailViewModel_Factory(
      Provider<TiduanCheckInRepository> checkInRepositoryProvider) {
    this.checkInRepositoryProvider = checkInRepositoryProvider;
  }

  @Override
  public TeamTaskDetailViewModel get() {
    // The provider is queried on every call, so each get yields a fresh view model; whether the
    // repository is shared depends on how the provider is scoped.
    return newInstance(checkInRepositoryProvider.get());
  }

  public static TeamTaskDetailViewModel_Factory create(
      Provider<TiduanCheckInRepository> checkInRepositoryProvider) {
    return new TeamTaskDetailViewModel_Factory(checkInRepositoryProvider);
  }

  public static TeamTaskDetailViewModel newInstance(TiduanCheckInRepository checkInRepository) {
    return new TeamTaskDetailViewModel(checkInRepository);
  }
}
