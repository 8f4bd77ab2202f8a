/*
 * Builds TeamInviteSettingsViewModel from a TeamRepository provider supplied to create. get asks
 * the provider for a repository each time and passes it to newInstance, so this factory never
 * reuses a ViewModel.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.team.TeamRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamInviteSettingsViewModel_Factory implements Factory<TeamInviteSettingsViewModel> {
  private final Provider<TeamRepository> teamRepositoryProvider;

  /**
   * Private; construction goes through create, which is how Dagger obtains the factory.
   */
  private TeamInviteSettingsViewModel_Factory(Provider<TeamRepository> teamRepositoryProvider) {
    this.teamRepositoryProvider = teamRepositoryProvider;
  }

  @Override
  public TeamInviteSettingsViewModel get() {
    return newInstance(teamRepositoryProvider.get());
  }

  public static TeamInviteSettingsViewModel_Factory create(
      Provider<TeamRepository> teamRepositoryProvider) {
    return new TeamInviteSettingsViewModel_Factory(teamRepositoryProvider);
  }

  public static TeamInviteSettingsViewModel newInstance(TeamRepository teamRepository) {
    return new TeamInviteSettingsViewModel(teamRepository);
  }
}
