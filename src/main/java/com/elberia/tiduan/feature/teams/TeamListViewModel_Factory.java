/*
 * Builds TeamListViewModel from three repositories, each supplied through a provider: the team
 * repository, the check-in repository and the landing-page repository. create stores the three
 * providers, and get resolves them in that order on every call. newInstance then passes them to
 * the constructor.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.team.TeamRepository;
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamListViewModel_Factory implements Factory<TeamListViewModel> {
  private final Provider<TeamRepository> teamRepositoryProvider;

  private final Provider<TiduanCheckInRepository> checkInRepositoryProvider;

  private final Provider<TeamCheckInLandingPageRepository> landingPageRepositoryProvider;

  /**
   * Private; create is the entry point.
   */
  private TeamListViewModel_Factory(Provider<TeamRepository> teamRepositoryProvider,
      Provider<TiduanCheckInRepository> checkInRepositoryProvider,
      Provider<TeamCheckInLandingPageRepository> landingPageRepositoryProvider) {
    this.teamRepositoryProvider = teamRepositoryProvider;
    this.checkInRepositoryProvider = checkInRepositoryProvider;
    this.landingPageRepositoryProvider = landingPageRepositoryProvider;
  }

  @Override
  public TeamListViewModel get() {
    return newInstance(teamRepositoryProvider.get(), checkInRepositoryProvider.get(), landingPageRepositoryProvider.get());
  }

  public static TeamListViewModel_Factory create(Provider<TeamRepository> teamRepositoryProvider,
      Provider<TiduanCheckInRepository> checkInRepositoryProvider,
      Provider<TeamCheckInLandingPageRepository> landingPageRepositoryProvider) {
    return new TeamListViewModel_Factory(teamRepositoryProvider, checkInRepositoryProvider, landingPageRepositoryProvider);
  }

  /**
   * Static, so callers that already hold the three repositories can skip the providers; the
   * argument order follows the constructor.
   */
  public static TeamListViewModel newInstance(TeamRepository teamRepository,
      TiduanCheckInRepository checkInRepository,
      TeamCheckInLandingPageRepository landingPageRepository) {
    return new TeamListViewModel(teamRepository, checkInRepository, landingPageRepository);
  }
}
