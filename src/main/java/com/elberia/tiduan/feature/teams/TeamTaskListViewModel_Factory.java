/*
 * Builds TeamTaskListViewModel instances. create keeps a TiduanCheckInRepository provider, and get
 * fetches a repository from it and passes it to newInstance, which runs the constructor.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamTaskListViewModel_Factory implements Factory<TeamTaskListViewModel> {
  private final Provider<TiduanCheckInRepository> checkInRepositoryProvider;

  private TeamTaskListViewModel_Factory(Provider<TiduanCheckInRepository> checkInRepositoryProvider) {
    this.checkInRepositoryProvider = checkInRepositoryProvider;
  }

  @Override
  public TeamTaskListViewModel get() {
    // The provider is read on each call, so repeated get calls produce separate view models.
    return newInstance(checkInRepositoryProvider.get());
  }

  public static TeamTaskListViewModel_Factory create(
      Provider<TiduanCheckInRepository> checkInRepositoryProvider) {
    return new TeamTaskListViewModel_Factory(checkInRepositoryProvider);
  }

  /**
   * Lets callers that already hold a repository build the view model without going through a
   * provider.
   */
  public static TeamTaskListViewModel newInstance(TiduanCheckInRepository checkInRepository) {
    return new TeamTaskListViewModel(checkInRepository);
  }
}
