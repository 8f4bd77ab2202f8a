/*
 * Builds AndroidAppleAuthLauncher instances from an application Context and an
 * AppleAuthCoordinator. create() stores the two providers once. Each get() then resolves both and
 * passes them to newInstance(), which calls the constructor directly, so code outside the graph
 * can call newInstance() with its own values.
 */
package com.elberia.tiduan.core.apple;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidAppleAuthLauncher_Factory implements Factory<AndroidAppleAuthLauncher> {
  private final Provider<Context> appContextProvider;

  private final Provider<AppleAuthCoordinator> coordinatorProvider;

  private AndroidAppleAuthLauncher_Factory(Provider<Context> appContextProvider,
      Provider<AppleAuthCoordinator> coordinatorProvider) {
    this.appContextProvider = appContextProvider;
    this.coordinatorProvider = coordinatorProvider;
  }

  /**
   * Both providers are resolved on every call and a new launcher is built each time, so any
   * sharing depends on how the providers are scoped.
   */
  @Override
  public AndroidAppleAuthLauncher get() {
    return newInstance(appContextProvider.get(), coordinatorProvider.get());
  }

  public static AndroidAppleAuthLauncher_Factory create(Provider<Context> appContextProvider,
      Provider<AppleAuthCoordinator> coordinatorProvider) {
    return new AndroidAppleAuthLauncher_Factory(appContextProvider, coordinatorProvider);
  }

  public static AndroidAppleAuthLauncher newInstance(Context appContext,
      AppleAuthCoordinator coordinator) {
    return new AndroidAppleAuthLauncher(appContext, coordinator);
  }
}
