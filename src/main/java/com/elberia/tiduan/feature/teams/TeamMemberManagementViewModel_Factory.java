/*
 * Dagger factory for TeamMemberManagementViewModel, whose one dependency is a TeamRepository.
 * create() keeps the provider, and each get() fetches a repository from it and passes it to
 * newInstance, which calls the constructor.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.team.TeamRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamMemberManagementViewModel_Factory implements Factory<TeamMemberManagementViewModel> {
  private final Provider<TeamRepository> teamRepositoryProvider;

  private TeamMemberManagementViewModel_Factory(Provider<TeamRepository> teamRepositoryProvider) {
    this.teamRepositoryProvider = teamRepositoryProvider;
  }

  @Override
  public TeamMemberManagementViewModel get() {
    // A new ViewModel is built on every call; whether the repository is shared depends on what the
    // provider returns.
    return newInstance(teamRepositoryProvider.get());
  }

  public static TeamMemberManagementViewModel_Factory create(
      Provider<TeamRepository> teamRepositoryProvider) {
    return new TeamMemberManagementViewModel_Factory(teamRepositoryProvider);
  }

  public static TeamMemberManagementViewModel newInstance(TeamRepository teamRepository) {
    return new TeamMemberManagementViewModel(teamRepository);
  }
}
