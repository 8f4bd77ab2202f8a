/*
 * Dagger factory that produces a TiduanNotificationRepository from a Context provider. get reads
 * the provider on each call and passes the result to newInstance, which calls the constructor.
 */
package com.elberia.tiduan.core.notification;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TiduanNotificationRepository_Factory implements Factory<TiduanNotificationRepository> {
  private final Provider<Context> contextProvider;

  private TiduanNotificationRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TiduanNotificationRepository get() {
    return newInstance(contextProvider.get());
  }

  public static TiduanNotificationRepository_Factory create(Provider<Context> contextProvider) {
    return new TiduanNotificationRepository_Factory(contextProvider);
  }

  /**
   * Can be used without a provider when a Context is already at hand.
   */
  public static TiduanNotificationRepository newInstance(Context context) {
    return new TiduanNotificationRepository(context);
  }
}
