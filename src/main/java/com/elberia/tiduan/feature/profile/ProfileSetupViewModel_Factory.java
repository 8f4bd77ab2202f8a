/*
 * Builds ProfileSetupViewModel instances from two providers, one for the API service and one for
 * the auth session repository. Each get resolves both, API first, and hands them to newInstance,
 * which calls the constructor.
 */
package com.elberia.tiduan.feature.profile;

import com.elberia.tiduan.core.auth.AuthSessionRepository;
import com.elberia.tiduan.core.network.TiduanApiService;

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
public final class ProfileSetupViewModel_Factory implements Factory<ProfileSetupViewModel> {
  // Neither provider is resolved when the factory is built, only on each get.
  private final Provider<TiduanApiService> apiProvider;

  private final Provider<AuthSessionRepository> authSessionRepositoryProvider;

  private ProfileSetupViewModel_Factory(Provider<TiduanApiService> apiProvider,
      Provider<AuthSessionRepository> authSessionRepositoryProvider) {
    this.apiProvider = apiProvider;
    this.authSessionRepositoryProvider = authSessionRepositoryProvider;
  }

  @Override
  public ProfileSetupViewModel get() {
    // Arguments are evaluated left to right, so if the API provider throws, the session repository
    // is never requested.
    return newInstance(apiProvider.get(), authSessionRepositoryProvider.get());
  }

  public static ProfileSetupViewModel_Factory create(Provider<TiduanApiService> apiProvider,
      Provider<AuthSessionRepository> authSessionRepositoryProvider) {
    return new ProfileSetupViewModel_Factory(apiProvider, authSessionRepositoryProvider);
  }

  // The argument order, API first and session repository second, must match the
  // ProfileSetupViewModel constructor.
  public static ProfileSetupViewModel newInstance(TiduanApiService api,
      AuthSessionRepository authSessionRepository) {
    return new ProfileSetupViewModel(api, authSessionRepository);
  }
}
