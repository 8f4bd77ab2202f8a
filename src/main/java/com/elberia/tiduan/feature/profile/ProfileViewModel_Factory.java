/*
 * Builds ProfileViewModel instances from ten dependency providers. These cover the auth session,
 * caching and cache preferences, check-ins, exercise projects, files, subscriptions, teams, and
 * the WeChat auth and pay launchers. create stores the providers in final fields. Each get then
 * resolves all ten in constructor order and passes them to newInstance, which calls the view model
 * constructor. Nothing is resolved when the factory is made, so every view model gets whatever its
 * providers return at that moment. Whether those values are shared between view models depends on
 * each provider's binding.
 */
package com.elberia.tiduan.feature.profile;

import com.elberia.tiduan.core.auth.AuthSessionRepository;
import com.elberia.tiduan.core.cache.TiduanCacheManager;
import com.elberia.tiduan.core.cache.TiduanCachePreferencesRepository;
import com.elberia.tiduan.core.file.TiduanFileRepository;
import com.elberia.tiduan.core.team.TeamRepository;
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository;
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectRepository;
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionRepository;
import com.elberia.tiduan.core.wechat.WeChatAuthLauncher;
import com.elberia.tiduan.core.wechat.WeChatPayLauncher;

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
public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  // Each field keeps a provider, not a value, so a dependency is looked up again on every get.
  private final Provider<AuthSessionRepository> authSessionRepositoryProvider;

  private final Provider<TiduanCacheManager> cacheManagerProvider;

  private final Provider<TiduanCachePreferencesRepository> cachePreferencesRepositoryProvider;

  private final Provider<TiduanCheckInRepository> checkInRepositoryProvider;

  private final Provider<TiduanExerciseProjectRepository> exerciseProjectRepositoryProvider;

  private final Provider<TiduanFileRepository> fileRepositoryProvider;

  private final Provider<TiduanSubscriptionRepository> subscriptionRepositoryProvider;

  private final Provider<TeamRepository> teamRepositoryProvider;

  // The two launchers come last in both get and the constructor, after all repositories and cache
  // objects.
  private final Provider<WeChatAuthLauncher> weChatAuthLauncherProvider;

  private final Provider<WeChatPayLauncher> weChatPayLauncherProvider;

  // Private so that create is the only way in. It copies the ten references and checks none of
  // them, so a null provider only fails later, inside get.
  private ProfileViewModel_Factory(Provider<AuthSessionRepository> authSessionRepositoryProvider,
      Provider<TiduanCacheManager> cacheManagerProvider,
      Provider<TiduanCachePreferencesRepository> cachePreferencesRepositoryProvider,
      Provider<TiduanCheckInRepository> checkInRepositoryProvider,
      Provider<TiduanExerciseProjectRepository> exerciseProjectRepositoryProvider,
      Provider<TiduanFileRepository> fileRepositoryProvider,
      Provider<TiduanSubscriptionRepository> subscriptionRepositoryProvider,
      Provider<TeamRepository> teamRepositoryProvider,
      Provider<WeChatAuthLauncher> weChatAuthLauncherProvider,
      Provider<WeChatPayLauncher> weChatPayLauncherProvider) {
    this.authSessionRepositoryProvider = authSessionRepositoryProvider;
    this.cacheManagerProvider = cacheManagerProvider;
    this.cachePreferencesRepositoryProvider = cachePreferencesRepositoryProvider;
    this.checkInRepositoryProvider = checkInRepositoryProvider;
    this.exerciseProjectRepositoryProvider = exerciseProjectRepositoryProvider;
    this.fileRepositoryProvider = fileRepositoryProvider;
    this.subscriptionRepositoryProvider = subscriptionRepositoryProvider;
    this.teamRepositoryProvider = teamRepositoryProvider;
    this.weChatAuthLauncherProvider = weChatAuthLauncherProvider;
    this.weChatPayLauncherProvider = weChatPayLauncherProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Java evaluates these calls left to right, so the auth session provider is asked first and
    // the WeChat pay launcher provider last. If any provider throws, the later ones are skipped
    // and no view model is created.
    return newInstance(authSessionRepositoryProvider.get(), cacheManagerProvider.get(), cachePreferencesRepositoryProvider.get(), checkInRepositoryProvider.get(), exerciseProjectRepositoryProvider.get(), fileRepositoryProvider.get(), subscriptionRepositoryProvider.get(), teamRepositoryProvider.get(), weChatAuthLauncherProvider.get(), weChatPayLauncherProvider.get());
  }

  // Returns a fresh factory on each call. The parameter order matches the fields and must match
  // the constructor.
  public static ProfileViewModel_Factory create(
      Provider<AuthSessionRepository> authSessionRepositoryProvider,
      Provider<TiduanCacheManager> cacheManagerProvider,
      Provider<TiduanCachePreferencesRepository> cachePreferencesRepositoryProvider,
      Provider<TiduanCheckInRepository> checkInRepositoryProvider,
      Provider<TiduanExerciseProjectRepository> exerciseProjectRepositoryProvider,
      Provider<TiduanFileRepository> fileRepositoryProvider,
      Provider<TiduanSubscriptionRepository> subscriptionRepositoryProvider,
      Provider<TeamRepository> teamRepositoryProvider,
      Provider<WeChatAuthLauncher> weChatAuthLauncherProvider,
      Provider<WeChatPayLauncher> weChatPayLauncherProvider) {
    return new ProfileViewModel_Factory(authSessionRepositoryProvider, cacheManagerProvider, cachePreferencesRepositoryProvider, checkInRepositoryProvider, exerciseProjectRepositoryProvider, fileRepositoryProvider, subscriptionRepositoryProvider, teamRepositoryProvider, weChatAuthLauncherProvider, weChatPayLauncherProvider);
  }

  // Lets callers that already hold all ten dependencies build a view model directly. get also goes
  // through here, so a change to the ProfileViewModel constructor must be carried into this
  // method, get, create and the fields together.
  public static ProfileViewModel newInstance(AuthSessionRepository authSessionRepository,
      TiduanCacheManager cacheManager, TiduanCachePreferencesRepository cachePreferencesRepository,
      TiduanCheckInRepository checkInRepository,
      TiduanExerciseProjectRepository exerciseProjectRepository, TiduanFileRepository fileRepository,
      TiduanSubscriptionRepository subscriptionRepository, TeamRepository teamRepository,
      WeChatAuthLauncher weChatAuthLauncher, WeChatPayLauncher weChatPayLauncher) {
    return new ProfileViewModel(authSessionRepository, cacheManager, cachePreferencesRepository, checkInRepository, exerciseProjectRepository, fileRepository, subscriptionRepository, teamRepository, weChatAuthLauncher, weChatPayLauncher);
  }
}
