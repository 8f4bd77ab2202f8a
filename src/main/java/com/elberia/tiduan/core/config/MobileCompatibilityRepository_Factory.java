/*
 * Supplies MobileCompatibilityRepository and wires in the API service. get() resolves
 * TiduanApiService from its provider and passes it to newInstance(), which builds a new repository
 * on every call.
 */
package com.elberia.tiduan.core.config;

import com.elberia.tiduan.core.network.TiduanApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MobileCompatibilityRepository_Factory implements Factory<MobileCompatibilityRepository> {
  private final Provider<TiduanApiService> apiProvider;

  private MobileCompatibilityRepository_Factory(Provider<TiduanApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public MobileCompatibilityRepository get() {
    return newInstance(apiProvider.get());
  }

  public static MobileCompatibilityRepository_Factory create(
      Provider<TiduanApiService> apiProvider) {
    return new MobileCompatibilityRepository_Factory(apiProvider);
  }

  public static MobileCompatibilityRepository newInstance(TiduanApiService api) {
    return new MobileCompatibilityRepository(api);
  }
}
