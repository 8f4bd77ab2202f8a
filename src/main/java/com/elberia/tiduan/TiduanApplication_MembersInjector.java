/*
 * Fills TiduanApplication's okHttpClient field from an OkHttpClient provider.
 */
package com.elberia.tiduan;

import dagger.MembersInjector;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class TiduanApplication_MembersInjector implements MembersInjector<TiduanApplication> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private TiduanApplication_MembersInjector(Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public void injectMembers(TiduanApplication instance) {
    // Reads the provider on every call, so whether the same client comes back depends on that
    // binding's scope.
    injectOkHttpClient(instance, okHttpClientProvider.get());
  }

  public static MembersInjector<TiduanApplication> create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new TiduanApplication_MembersInjector(okHttpClientProvider);
  }

  public static void injectOkHttpClient(TiduanApplication instance, OkHttpClient okHttpClient) {
    // Assigns the field directly, so it must stay non-private and visible within this package.
    instance.okHttpClient = okHttpClient;
  }
}
