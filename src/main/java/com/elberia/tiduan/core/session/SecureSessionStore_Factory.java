/*
 * Dagger factory for SecureSessionStore, which needs only a Context. create stores the provider,
 * and every get asks it for a Context and builds a new store through newInstance.
 */
package com.elberia.tiduan.core.session;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SecureSessionStore_Factory implements Factory<SecureSessionStore> {
  private final Provider<Context> contextProvider;

  private SecureSessionStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SecureSessionStore get() {
    // Nothing is cached here, so any single-instance behaviour must come from the component's
    // scoping.
    return newInstance(contextProvider.get());
  }

  public static SecureSessionStore_Factory create(Provider<Context> contextProvider) {
    return new SecureSessionStore_Factory(contextProvider);
  }

  public static SecureSessionStore newInstance(Context context) {
    return new SecureSessionStore(context);
  }
}
