/*
 * Builds TeamCreateJoinViewModel from three dependencies, each held as a provider: the team
 * repository, the API service and the subscription repository. Dagger obtains the factory through
 * create and calls get. get resolves all three providers in that order and hands them to
 * newInstance, the single place the constructor is called.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.network.TiduanApiService;
import com.elberia.tiduan.core.team.TeamRepository;
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamCreateJoinViewModel_Factory implements Factory<TeamCreateJoinViewModel> {
  private final Provider<TeamRepository> teamRepositoryProvider;

  private final Provider<TiduanApiService> apiProvider;

  private final Provider<TiduanSubscriptionRepository> subscriptionRepositoryProvider;

  /**
   * Private; the argument order here matches create and the ViewModel constructor, so reordering
   * one means reordering the others.
   */
  private TeamCreateJoinViewModel_Factory(Provider<TeamRepository> teamRepositoryProvider,
      Provider<TiduanApiService> apiProvider,
      Provider<TiduanSubscriptionRepository> subscriptionRepositoryProvider) {
    this.teamRepositoryProvider = teamRepositoryProvider;
    this.apiProvider = apiProvider;
    this.subscriptionRepositoryProvider = subscriptionRepositoryProvider;
  }

  @Override
  public TeamCreateJoinViewModel get() {
    return newInstance(teamRepositoryProvider.get(), apiProvider.get(), subscriptionRepositoryProvider.get());
  }

  public static TeamCreateJoinViewModel_Factory create(
      Provider<TeamRepository> teamRepositoryProvider, Provider<TiduanApiService> apiProvider,
      Provider<TiduanSubscriptionRepository> subscriptionRepositoryProvider) {
    return new TeamCreateJoinViewModel_Factory(teamRepositoryProvider, apiProvider, subscriptionRepositoryProvider);
  }

  public static TeamCreateJoinViewModel newInstance(TeamRepository teamRepository,
      TiduanApiService api, TiduanSubscriptionRepository subscriptionRepository) {
    return new TeamCreateJoinViewModel(teamRepository, api, subscriptionRepository);
  }
}
