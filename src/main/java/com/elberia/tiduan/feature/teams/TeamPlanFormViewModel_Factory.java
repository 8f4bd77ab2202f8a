/*
 * Dagger factory for TeamPlanFormViewModel, which needs a check-in repository and an exercise
 * project repository. create() captures one provider for each, and get() resolves both and
 * forwards them to newInstance in constructor order.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository;
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamPlanFormViewModel_Factory implements Factory<TeamPlanFormViewModel> {
  private final Provider<TiduanCheckInRepository> checkInRepositoryProvider;

  private final Provider<TiduanExerciseProjectRepository> exerciseProjectRepositoryProvider;

  private TeamPlanFormViewModel_Factory(
      Provider<TiduanCheckInRepository> checkInRepositoryProvider,
      Provider<TiduanExerciseProjectRepository> exerciseProjectRepositoryProvider) {
    this.checkInRepositoryProvider = checkInRepositoryProvider;
    this.exerciseProjectRepositoryProvider = exerciseProjectRepositoryProvider;
  }

  @Override
  public TeamPlanFormViewModel get() {
    // Java evaluates arguments left to right, so the check-in provider is asked before the
    // exercise project provider, and a failure in the first skips the second.
    return newInstance(checkInRepositoryProvider.get(), exerciseProjectRepositoryProvider.get());
  }

  public static TeamPlanFormViewModel_Factory create(
      Provider<TiduanCheckInRepository> checkInRepositoryProvider,
      Provider<TiduanExerciseProjectRepository> exerciseProjectRepositoryProvider) {
    return new TeamPlanFormViewModel_Factory(checkInRepositoryProvider, exerciseProjectRepositoryProvider);
  }

  /**
   * Builds the ViewModel directly from ready repositories, without touching any provider.
   */
  public static TeamPlanFormViewModel newInstance(TiduanCheckInRepository checkInRepository,
      TiduanExerciseProjectRepository exerciseProjectRepository) {
    return new TeamPlanFormViewModel(checkInRepository, exerciseProjectRepository);
  }
}
