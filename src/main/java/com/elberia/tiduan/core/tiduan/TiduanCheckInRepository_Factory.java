/*
 * Dagger factory that builds a TiduanCheckInRepository around a TiduanApiService. It fetches the
 * service from its provider on every get and passes it to newInstance.
 */
package com.elberia.tiduan.core.tiduan;

import com.elberia.tiduan.core.network.TiduanApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TiduanCheckInRepository_Factory implements Factory<TiduanCheckInRepository> {
  private final Provider<TiduanApiService> apiProvider;

  private TiduanCheckInRepository_Factory(Provider<TiduanApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public TiduanCheckInRepository get() {
    return newInstance(apiProvider.get());
  }

  /**
   * The provider is the only state held, so two factories made from the same provider behave
   * identically.
   */
  public static TiduanCheckInRepository_Factory create(Provider<TiduanApiService> apiProvider) {
    return new TiduanCheckInRepository_Factory(apiProvider);
  }

  public static TiduanCheckInRepository newInstance(TiduanApiService api) {
    return new TiduanCheckInRepository(api);
  }
}
