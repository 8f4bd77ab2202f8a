/*
 * Exposes NetworkModule's provideTiduanApiService method as a Dagger factory. It turns a Retrofit
 * instance into the TiduanApiService that the auth, compatibility and file repository factories
 * depend on.
 */
package com.elberia.tiduan.core.di;

import com.elberia.tiduan.core.network.TiduanApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideTiduanApiServiceFactory implements Factory<TiduanApiService> {
  private final Provider<Retrofit> retrofitProvider;

  private NetworkModule_ProvideTiduanApiServiceFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public TiduanApiService get() {
    return provideTiduanApiService(retrofitProvider.get());
  }

  public static NetworkModule_ProvideTiduanApiServiceFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideTiduanApiServiceFactory(retrofitProvider);
  }

  public static TiduanApiService provideTiduanApiService(Retrofit retrofit) {
    // The Retrofit instance goes to the NetworkModule singleton. A null result becomes a
    // NullPointerException here instead of being injected.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideTiduanApiService(retrofit));
  }
}
