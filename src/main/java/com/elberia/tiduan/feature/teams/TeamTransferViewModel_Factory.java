/*
 * Builds TeamTransferViewModel instances. create wraps a TeamRepository provider, and each get
 * takes a repository from it and passes it to newInstance, which calls the constructor.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.team.TeamRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamTransferViewModel_Factory implements Factory<TeamTransferViewModel> {
  private final Provider<TeamRepository> teamRepositoryProvider;

  private TeamTransferViewModel_Factory(Provider<TeamRepository> teamRepositoryProvider) {
    this.teamRepositoryProvider = teamRepositoryProvider;
  }

  @Override
  public TeamTransferViewModel get() {
    // The provider is read on every call, so each get returns a new view model.
    return newInstance(teamRepositoryProvider.get());
  }

  public static TeamTransferViewModel_Factory create(
      Provider<TeamRepository> teamRepositoryProvider) {
    return new TeamTransferViewModel_Factory(teamRepositoryProvider);
  }

  public static TeamTransferViewModel newInstance(TeamRepository teamRepository) {
    return new TeamTransferViewModel(teamRepository);
  }
}
