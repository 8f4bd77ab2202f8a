/*
 * Builds AuthSessionRepository from the API service and the session credential store. The API
 * service is resolved when the repository is created, but the credential store is handed over as
 * its provider, so resolving it is left to the repository.
 */
package com.elberia.tiduan.core.auth;

import com.elberia.tiduan.core.network.TiduanApiService;
import com.elberia.tiduan.core.session.SessionCredentialStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AuthSessionRepository_Factory implements Factory<AuthSessionRepository> {
  private final Provider<TiduanApiService> apiProvider;

  private final Provider<SessionCredentialStore> sessionCredentialStoreProvider;

  private AuthSessionRepository_Factory(Provider<TiduanApiService> apiProvider,
      Provider<SessionCredentialStore> sessionCredentialStoreProvider) {
    this.apiProvider = apiProvider;
    this.sessionCredentialStoreProvider = sessionCredentialStoreProvider;
  }

  @Override
  public AuthSessionRepository get() {
    // The store provider is passed as it is rather than through get(), so creating the repository
    // never builds a SessionCredentialStore. The dagger.internal.Provider is accepted where
    // newInstance() expects a javax.inject.Provider.
    return newInstance(apiProvider.get(), sessionCredentialStoreProvider);
  }

  public static AuthSessionRepository_Factory create(Provider<TiduanApiService> apiProvider,
      Provider<SessionCredentialStore> sessionCredentialStoreProvider) {
    return new AuthSessionRepository_Factory(apiProvider, sessionCredentialStoreProvider);
  }

  public static AuthSessionRepository newInstance(TiduanApiService api,
      javax.inject.Provider<SessionCredentialStore> sessionCredentialStoreProvider) {
    return new AuthSessionRepository(api, sessionCredentialStoreProvider);
  }
}
