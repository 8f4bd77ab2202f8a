/*
 * Creates TeamCurrentMemberEditViewModel from a TeamRepository provider. create returns a new
 * factory around the provider, and get passes a freshly requested repository to newInstance, which
 * calls the constructor.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.team.TeamRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamCurrentMemberEditViewModel_Factory implements Factory<TeamCurrentMemberEditViewModel> {
  private final Provider<TeamRepository> teamRepositoryProvider;

  private TeamCurrentMemberEditViewModel_Factory(
      Provider<TeamRepository> teamRepositoryProvider) {
    this.teamRepositoryProvider = teamRepositoryProvider;
  }

  @Override
  public TeamCurrentMemberEditViewModel get() {
    return newInstance(teamRepositoryProvider.get());
  }

  public static TeamCurrentMemberEditViewModel_Factory create(
      Provider<TeamRepository> teamRepositoryProvider) {
    return new TeamCurrentMemberEditViewModel_Factory(teamRepositoryProvider);
  }

  /**
   * Static, so callers that already hold a repository can build the ViewModel without a provider.
   */
  public static TeamCurrentMemberEditViewModel newInstance(TeamRepository teamRepository) {
    return new TeamCurrentMemberEditViewModel(teamRepository);
  }
}
