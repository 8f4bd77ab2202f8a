/*
 * Builds TiduanAppViewModel instances for Dagger from three providers: create wraps the providers
 * once, and each get call asks every provider for a value and hands the three values to
 * newInstance, which calls the constructor. The providers themselves are held, not their values,
 * so whether two get calls share a repository depends on how each provider is scoped.
 */
package com.elberia.tiduan.feature.app;

import com.elberia.tiduan.core.auth.AuthSessionRepository;
import com.elberia.tiduan.core.config.MobileCompatibilityRepository;
import com.elberia.tiduan.feature.onboarding.PrivacyConsentRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TiduanAppViewModel_Factory implements Factory<TiduanAppViewModel> {
  private final Provider<PrivacyConsentRepository> privacyConsentRepositoryProvider;

  private final Provider<MobileCompatibilityRepository> mobileCompatibilityRepositoryProvider;

  private final Provider<AuthSessionRepository> authSessionRepositoryProvider;

  private TiduanAppViewModel_Factory(
      Provider<PrivacyConsentRepository> privacyConsentRepositoryProvider,
      Provider<MobileCompatibilityRepository> mobileCompatibilityRepositoryProvider,
      Provider<AuthSessionRepository> authSessionRepositoryProvider) {
    this.privacyConsentRepositoryProvider = privacyConsentRepositoryProvider;
    this.mobileCompatibilityRepositoryProvider = mobileCompatibilityRepositoryProvider;
    this.authSessionRepositoryProvider = authSessionRepositoryProvider;
  }

  @Override
  public TiduanAppViewModel get() {
    // Providers are read in constructor order: privacy consent, mobile compatibility, then auth
    // session. If one throws, the view model is never built.
    return newInstance(privacyConsentRepositoryProvider.get(), mobileCompatibilityRepositoryProvider.get(), authSessionRepositoryProvider.get());
  }

  public static TiduanAppViewModel_Factory create(
      Provider<PrivacyConsentRepository> privacyConsentRepositoryProvider,
      Provider<MobileCompatibilityRepository> mobileCompatibilityRepositoryProvider,
      Provider<AuthSessionRepository> authSessionRepositoryProvider) {
    return new TiduanAppViewModel_Factory(privacyConsentRepositoryProvider, mobileCompatibilityRepositoryProvider, authSessionRepositoryProvider);
  }

  /**
   * Static, so a caller that already holds the three repositories can build the view model without
   * a factory or providers.
   */
  public static TiduanAppViewModel newInstance(PrivacyConsentRepository privacyConsentRepository,
      MobileCompatibilityRepository mobileCompatibilityRepository,
      AuthSessionRepository authSessionRepository) {
    return new TiduanAppViewModel(privacyConsentRepository, mobileCompatibilityRepository, authSessionRepository);
  }
}
