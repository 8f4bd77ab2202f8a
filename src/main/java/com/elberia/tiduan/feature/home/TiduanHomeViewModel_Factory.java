/*
 * Builds TiduanHomeViewModel instances from eight dependency providers for the dependency
 * injection graph. create wraps the providers in a factory. Each later get call asks every
 * provider for a value, in constructor order, and passes those values to newInstance, which calls
 * the view model constructor directly. The providers sit in final fields that are never
 * reassigned, so one factory always wires its view models to the same sources. Whether two view
 * models share a repository instance is decided by each provider, not here.
 */
package com.elberia.tiduan.feature.home;

import com.elberia.tiduan.core.auth.AuthSessionRepository;
import com.elberia.tiduan.core.file.TiduanFileRepository;
import com.elberia.tiduan.core.notification.TiduanCheckInReminderScheduler;
import com.elberia.tiduan.core.team.TeamRepository;
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository;
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectRepository;
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class TiduanHomeViewModel_Factory implements Factory<TiduanHomeViewModel> {
  // Providers are stored unresolved, so no dependency is requested until get runs. A null provider
  // is accepted at creation and only fails with a NullPointerException inside get.
  private final Provider<AuthSessionRepository> authSessionRepositoryProvider;

  private final Provider<TiduanCheckInRepository> checkInRepositoryProvider;

  private final Provider<TiduanExerciseProjectRepository> exerciseProjectRepositoryProvider;

  private final Provider<TiduanFileRepository> fileRepositoryProvider;

  // TiduanJumpRopeRecognitionPreferencesRepository lives in this same package, which is why it
  // needs no import.
  private final Provider<TiduanJumpRopeRecognitionPreferencesRepository> jumpRopeRecognitionPreferencesRepositoryProvider;

  private final Provider<TiduanSubscriptionRepository> subscriptionRepositoryProvider;

  private final Provider<TeamRepository> teamRepositoryProvider;

  private final Provider<TiduanCheckInReminderScheduler> reminderSchedulerProvider;

  // Private so that create is the only way to obtain a factory. It stores the references and
  // performs no checks.
  private TiduanHomeViewModel_Factory(Provider<AuthSessionRepository> authSessionRepositoryProvider,
      Provider<TiduanCheckInRepository> checkInRepositoryProvider,
      Provider<TiduanExerciseProjectRepository> exerciseProjectRepositoryProvider,
      Provider<TiduanFileRepository> fileRepositoryProvider,
      Provider<TiduanJumpRopeRecognitionPreferencesRepository> jumpRopeRecognitionPreferencesRepositoryProvider,
      Provider<TiduanSubscriptionRepository> subscriptionRepositoryProvider,
      Provider<TeamRepository> teamRepositoryProvider,
      Provider<TiduanCheckInReminderScheduler> reminderSchedulerProvider) {
    this.authSessionRepositoryProvider = authSessionRepositoryProvider;
    this.checkInRepositoryProvider = checkInRepositoryProvider;
    this.exerciseProjectRepositoryProvider = exerciseProjectRepositoryProvider;
    this.fileRepositoryProvider = fileRepositoryProvider;
    this.jumpRopeRecognitionPreferencesRepositoryProvider = jumpRopeRecognitionPreferencesRepositoryProvider;
    this.subscriptionRepositoryProvider = subscriptionRepositoryProvider;
    this.teamRepositoryProvider = teamRepositoryProvider;
    this.reminderSchedulerProvider = reminderSchedulerProvider;
  }

  @Override
  public TiduanHomeViewModel get() {
    // Java evaluates arguments left to right, so the providers are asked in field order, from the
    // auth session repository to the reminder scheduler. If one throws, the later ones are never
    // called and no view model is built. Each call on this factory repeats all eight lookups.
    return newInstance(authSessionRepositoryProvider.get(), checkInRepositoryProvider.get(), exerciseProjectRepositoryProvider.get(), fileRepositoryProvider.get(), jumpRopeRecognitionPreferencesRepositoryProvider.get(), subscriptionRepositoryProvider.get(), teamRepositoryProvider.get(), reminderSchedulerProvider.get());
  }

  // Returns a new factory on every call, unlike the key-module factories, which share one
  // instance.
  public static TiduanHomeViewModel_Factory create(
      Provider<AuthSessionRepository> authSessionRepositoryProvider,
      Provider<TiduanCheckInRepository> checkInRepositoryProvider,
      Provider<TiduanExerciseProjectRepository> exerciseProjectRepositoryProvider,
      Provider<TiduanFileRepository> fileRepositoryProvider,
      Provider<TiduanJumpRopeRecognitionPreferencesRepository> jumpRopeRecognitionPreferencesRepositoryProvider,
      Provider<TiduanSubscriptionRepository> subscriptionRepositoryProvider,
      Provider<TeamRepository> teamRepositoryProvider,
      Provider<TiduanCheckInReminderScheduler> reminderSchedulerProvider) {
    return new TiduanHomeViewModel_Factory(authSessionRepositoryProvider, checkInRepositoryProvider, exerciseProjectRepositoryProvider, fileRepositoryProvider, jumpRopeRecognitionPreferencesRepositoryProvider, subscriptionRepositoryProvider, teamRepositoryProvider, reminderSchedulerProvider);
  }

  // Builds a view model from dependencies the caller already holds, without going through the
  // providers. get also goes through here, so a change to the view model's constructor parameters
  // must be mirrored here, in get, in create and in the fields.
  public static TiduanHomeViewModel newInstance(AuthSessionRepository authSessionRepository,
      TiduanCheckInRepository checkInRepository,
      TiduanExerciseProjectRepository exerciseProjectRepository, TiduanFileRepository fileRepository,
      TiduanJumpRopeRecognitionPreferencesRepository jumpRopeRecognitionPreferencesRepository,
      TiduanSubscriptionRepository subscriptionRepository, TeamRepository teamRepository,
      TiduanCheckInReminderScheduler reminderScheduler) {
    return new TiduanHomeViewModel(authSessionRepository, checkInRepository, exerciseProjectRepository, fileRepository, jumpRopeRecognitionPreferencesRepository, subscriptionRepository, teamRepository, reminderScheduler);
  }
}
