/*
 * Supplies AuthSessionCookieInterceptor and gives it a provider for the session credential store
 * instead of the store itself. The OkHttpClient factory resolves this interceptor, so deferring
 * the store means building the HTTP client does not also build the credential store.
 */
package com.elberia.tiduan.core.network;

import com.elberia.tiduan.core.session.SessionCredentialStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AuthSessionCookieInterceptor_Factory implements Factory<AuthSessionCookieInterceptor> {
  private final Provider<SessionCredentialStore> sessionCredentialStoreProvider;

  private AuthSessionCookieInterceptor_Factory(
      Provider<SessionCredentialStore> sessionCredentialStoreProvider) {
    this.sessionCredentialStoreProvider = sessionCredentialStoreProvider;
  }

  @Override
  public AuthSessionCookieInterceptor get() {
    // get() is not called on the store provider here. The interceptor receives the provider and
    // can resolve the store when it needs it.
    return newInstance(sessionCredentialStoreProvider);
  }

  public static AuthSessionCookieInterceptor_Factory create(
      Provider<SessionCredentialStore> sessionCredentialStoreProvider) {
    return new AuthSessionCookieInterceptor_Factory(sessionCredentialStoreProvider);
  }

  public static AuthSessionCookieInterceptor newInstance(
      javax.inject.Provider<SessionCredentialStore> sessionCredentialStoreProvider) {
    return new AuthSessionCookieInterceptor(sessionCredentialStoreProvider);
  }
}
