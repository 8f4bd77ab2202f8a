/*
 * Builds TiduanFileRepository from the API service and an OkHttpClient. Both providers are
 * resolved on each get() and passed to newInstance(), which calls the constructor. The repository
 * therefore receives a plain OkHttpClient as well as the typed API service interface.
 */
package com.elberia.tiduan.core.file;

import com.elberia.tiduan.core.network.TiduanApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class TiduanFileRepository_Factory implements Factory<TiduanFileRepository> {
  private final Provider<TiduanApiService> apiServiceProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private TiduanFileRepository_Factory(Provider<TiduanApiService> apiServiceProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public TiduanFileRepository get() {
    return newInstance(apiServiceProvider.get(), okHttpClientProvider.get());
  }

  public static TiduanFileRepository_Factory create(Provider<TiduanApiService> apiServiceProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new TiduanFileRepository_Factory(apiServiceProvider, okHttpClientProvider);
  }

  /**
   * The arguments keep the constructor's order, API service first and HTTP client second. The two
   * have different types, so a mix-up would not compile.
   */
  public static TiduanFileRepository newInstance(TiduanApiService apiService,
      OkHttpClient okHttpClient) {
    return new TiduanFileRepository(apiService, okHttpClient);
  }
}
