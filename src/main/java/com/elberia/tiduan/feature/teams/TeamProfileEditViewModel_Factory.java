/*
 * Dagger factory for TeamProfileEditViewModel, which depends on the network API service and the
 * team repository. create() captures one provider per dependency, and get() resolves both and
 * passes them to newInstance, which calls the constructor with the API first.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.network.TiduanApiService;
import com.elberia.tiduan.core.team.TeamRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamProfileEditViewModel_Factory implements Factory<TeamProfileEditViewModel> {
  private final Provider<TiduanApiService> apiProvider;

  private final Provider<TeamRepository> teamRepositoryProvider;

  private TeamProfileEditViewModel_Factory(Provider<TiduanApiService> apiProvider,
      Provider<TeamRepository> teamRepositoryProvider) {
    this.apiProvider = apiProvider;
    this.teamRepositoryProvider = teamRepositoryProvider;
  }

  @Override
  public TeamProfileEditViewModel get() {
    // Arguments resolve left to right, so the API provider is asked before the repository
    // provider, and a new ViewModel is built on each call.
    return newInstance(apiProvider.get(), teamRepositoryProvider.get());
  }

  public static TeamProfileEditViewModel_Factory create(Provider<TiduanApiService> apiProvider,
      Provider<TeamRepository> teamRepositoryProvider) {
    return new TeamProfileEditViewModel_Factory(apiProvider, teamRepositoryProvider);
  }

  public static TeamProfileEditViewModel newInstance(TiduanApiService api,
      TeamRepository teamRepository) {
    return new TeamProfileEditViewModel(api, teamRepository);
  }
}
