/*
 * Builds PhoneSignInViewModel instances for Dagger. create stores one provider of the auth session
 * repository, and each get reads a value from it and passes that value to newInstance, which calls
 * the constructor.
 */
package com.elberia.tiduan.feature.auth;

import com.elberia.tiduan.core.auth.AuthSessionRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhoneSignInViewModel_Factory implements Factory<PhoneSignInViewModel> {
  private final Provider<AuthSessionRepository> authSessionRepositoryProvider;

  private PhoneSignInViewModel_Factory(
      Provider<AuthSessionRepository> authSessionRepositoryProvider) {
    this.authSessionRepositoryProvider = authSessionRepositoryProvider;
  }

  @Override
  public PhoneSignInViewModel get() {
    // The provider is read on every call, so this factory keeps no view model or repository of its
    // own.
    return newInstance(authSessionRepositoryProvider.get());
  }

  public static PhoneSignInViewModel_Factory create(
      Provider<AuthSessionRepository> authSessionRepositoryProvider) {
    return new PhoneSignInViewModel_Factory(authSessionRepositoryProvider);
  }

  public static PhoneSignInViewModel newInstance(AuthSessionRepository authSessionRepository) {
    return new PhoneSignInViewModel(authSessionRepository);
  }
}
