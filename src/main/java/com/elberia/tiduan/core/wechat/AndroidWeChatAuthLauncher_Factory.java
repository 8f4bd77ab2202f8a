/*
 * Dagger factory for AndroidWeChatAuthLauncher, which needs a Context and a WeChatAuthCoordinator.
 * get pulls one of each from the stored providers and passes them to newInstance in that order.
 */
package com.elberia.tiduan.core.wechat;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidWeChatAuthLauncher_Factory implements Factory<AndroidWeChatAuthLauncher> {
  private final Provider<Context> appContextProvider;

  private final Provider<WeChatAuthCoordinator> coordinatorProvider;

  private AndroidWeChatAuthLauncher_Factory(Provider<Context> appContextProvider,
      Provider<WeChatAuthCoordinator> coordinatorProvider) {
    this.appContextProvider = appContextProvider;
    this.coordinatorProvider = coordinatorProvider;
  }

  @Override
  public AndroidWeChatAuthLauncher get() {
    // If the coordinator provider is scoped, every launcher built here shares one coordinator;
    // otherwise each launcher gets its own, since this class caches nothing.
    return newInstance(appContextProvider.get(), coordinatorProvider.get());
  }

  public static AndroidWeChatAuthLauncher_Factory create(Provider<Context> appContextProvider,
      Provider<WeChatAuthCoordinator> coordinatorProvider) {
    return new AndroidWeChatAuthLauncher_Factory(appContextProvider, coordinatorProvider);
  }

  public static AndroidWeChatAuthLauncher newInstance(Context appContext,
      WeChatAuthCoordinator coordinator) {
    return new AndroidWeChatAuthLauncher(appContext, coordinator);
  }
}
