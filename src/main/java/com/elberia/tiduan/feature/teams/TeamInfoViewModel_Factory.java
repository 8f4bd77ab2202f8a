/*
 * Produces TeamInfoViewModel objects for Dagger from a single TeamRepository provider. create
 * wraps the provider, get resolves it on every call, and newInstance runs the constructor, so each
 * get gives a new ViewModel.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.team.TeamRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamInfoViewModel_Factory implements Factory<TeamInfoViewModel> {
  private final Provider<TeamRepository> teamRepositoryProvider;

  private TeamInfoViewModel_Factory(Provider<TeamRepository> teamRepositoryProvider) {
    this.teamRepositoryProvider = teamRepositoryProvider;
  }

  @Override
  public TeamInfoViewModel get() {
    return newInstance(teamRepositoryProvider.get());
  }

  public static TeamInfoViewModel_Factory create(Provider<TeamRepository> teamRepositoryProvider) {
    return new TeamInfoViewModel_Factory(teamRepositoryProvider);
  }

  /**
   * Can be called directly with an existing repository.
   */
  public static TeamInfoViewModel newInstance(TeamRepository teamRepository) {
    return new TeamInfoViewModel(teamRepository);
  }
}
