/*
 * Creates TiduanSubscriptionRepository instances for Dagger. The single field holds a
 * TiduanApiService provider, which get consults each time before handing construction to
 * newInstance.
 */
package com.elberia.tiduan.core.tiduan;

import com.elberia.tiduan.core.network.TiduanApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TiduanSubscriptionRepository_Factory implements Factory<TiduanSubscriptionRepository> {
  private final Provider<TiduanApiService> apiProvider;

  private TiduanSubscriptionRepository_Factory(Provider<TiduanApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public TiduanSubscriptionRepository get() {
    // The provider is read here rather than in create, so the service is obtained only when a
    // repository is actually requested.
    return newInstance(apiProvider.get());
  }

  public static TiduanSubscriptionRepository_Factory create(
      Provider<TiduanApiService> apiProvider) {
    return new TiduanSubscriptionRepository_Factory(apiProvider);
  }

  public static TiduanSubscriptionRepository newInstance(TiduanApiService api) {
    return new TiduanSubscriptionRepository(api);
  }
}
