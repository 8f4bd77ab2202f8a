/*
 * Builds TeamTaskFormViewModel instances. create stores providers for TiduanCheckInRepository and
 * TiduanExerciseProjectRepository, and each get takes one value from each and hands both to
 * newInstance, which calls the two-argument constructor.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository;
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamTaskFormViewModel_Factory implements Factory<TeamTaskFormViewModel> {
  private final Provider<TiduanCheckInRepository> checkInRepositoryProvider;

  private final Provider<TiduanExerciseProjectRepository> exerciseProjectRepositoryProvider;

  private TeamTaskFormViewModel_Factory(
      Provider<TiduanCheckInRepository> checkInRepositoryProvider,
      Provider<TiduanExerciseProjectRepository> exerciseProjectRepositoryProvider) {
    this.checkInRepositoryProvider = checkInRepositoryProvider;
    this.exerciseProjectRepositoryProvider = exerciseProjectRepositoryProvider;
  }

  @Override
  public TeamTaskFormViewModel get() {
    // Both providers are queried on every call, check-in repository first, matching the
    // constructor's parameter order; each get therefore returns a new view model.
    return newInstance(checkInRepositoryProvider.get(), exerciseProjectRepositoryProvider.get());
  }

  public static TeamTaskFormViewModel_Factory create(
      Provider<TiduanCheckInRepository> checkInRepositoryProvider,
      Provider<TiduanExerciseProjectRepository> exerciseProjectRepositoryProvider) {
    return new TeamTaskFormViewModel_Factory(checkInRepositoryProvider, exerciseProjectRepositoryProvider);
  }

  /**
   * Static path that skips the providers, for callers that already hold both repositories.
   */
  public static TeamTaskFormViewModel newInstance(TiduanCheckInRepository checkInRepository,
      TiduanExerciseProjectRepository exerciseProjectRepository) {
    return new TeamTaskFormViewModel(checkInRepository, exerciseProjectRepository);
  }
}
