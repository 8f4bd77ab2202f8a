/*
 * Dagger factory that builds AndroidWeChatPayLauncher from a Context and a WeChatPayCoordinator.
 * create stores both providers, and get resolves them and hands the results to newInstance for
 * construction.
 */
package com.elberia.tiduan.core.wechat;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidWeChatPayLauncher_Factory implements Factory<AndroidWeChatPayLauncher> {
  private final Provider<Context> appContextProvider;

  private final Provider<WeChatPayCoordinator> coordinatorProvider;

  private AndroidWeChatPayLauncher_Factory(Provider<Context> appContextProvider,
      Provider<WeChatPayCoordinator> coordinatorProvider) {
    this.appContextProvider = appContextProvider;
    this.coordinatorProvider = coordinatorProvider;
  }

  @Override
  public AndroidWeChatPayLauncher get() {
    return newInstance(appContextProvider.get(), coordinatorProvider.get());
  }

  public static AndroidWeChatPayLauncher_Factory create(Provider<Context> appContextProvider,
      Provider<WeChatPayCoordinator> coordinatorProvider) {
    return new AndroidWeChatPayLauncher_Factory(appContextProvider, coordinatorProvider);
  }

  /**
   * The argument order matches the launcher's constructor, Context first and then the coordinator.
   * Callers that already hold both objects can skip the providers.
   */
  public static AndroidWeChatPayLauncher newInstance(Context appContext,
      WeChatPayCoordinator coordinator) {
    return new AndroidWeChatPayLauncher(appContext, coordinator);
  }
}
