/*
 * Dagger factory for TeamPlanListViewModel, whose only dependency is the check-in repository.
 * create() keeps the provider, and each get() resolves it and passes the result to newInstance,
 * which calls the constructor, so every call yields a new ViewModel.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamPlanListViewModel_Factory implements Factory<TeamPlanListViewModel> {
  private final Provider<TiduanCheckInRepository> checkInRepositoryProvider;

  private TeamPlanListViewModel_Factory(
      Provider<TiduanCheckInRepository> checkInRepositoryProvider) {
    this.checkInRepositoryProvider = checkInRepositoryProvider;
  }

  @Override
  public TeamPlanListViewModel get() {
    return newInstance(checkInRepositoryProvider.get());
  }

  public static TeamPlanListViewModel_Factory create(
      Provider<TiduanCheckInRepository> checkInRepositoryProvider) {
    return new TeamPlanListViewModel_Factory(checkInRepositoryProvider);
  }

  /**
   * Provider-free path for callers that already hold a repository.
   */
  public static TeamPlanListViewModel newInstance(TiduanCheckInRepository checkInRepository) {
    return new TeamPlanListViewModel(checkInRepository);
  }
}
