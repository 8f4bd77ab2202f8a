/*
 * Exposes NetworkModule's provideOkHttpClient method as a Dagger factory for OkHttpClient. It
 * holds providers for three interceptors: mobile client headers, the auth session cookie and API
 * errors. get() resolves all three and routes them through the static provideOkHttpClient(), which
 * delegates to the NetworkModule singleton and rejects a null result.
 */
package com.elberia.tiduan.core.di;

import com.elberia.tiduan.core.network.AuthSessionCookieInterceptor;
import com.elberia.tiduan.core.network.MobileClientHeaderInterceptor;
import com.elberia.tiduan.core.network.TiduanApiErrorInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<MobileClientHeaderInterceptor> mobileClientHeaderInterceptorProvider;

  private final Provider<AuthSessionCookieInterceptor> authSessionCookieInterceptorProvider;

  private final Provider<TiduanApiErrorInterceptor> tiduanApiErrorInterceptorProvider;

  private NetworkModule_ProvideOkHttpClientFactory(
      Provider<MobileClientHeaderInterceptor> mobileClientHeaderInterceptorProvider,
      Provider<AuthSessionCookieInterceptor> authSessionCookieInterceptorProvider,
      Provider<TiduanApiErrorInterceptor> tiduanApiErrorInterceptorProvider) {
    this.mobileClientHeaderInterceptorProvider = mobileClientHeaderInterceptorProvider;
    this.authSessionCookieInterceptorProvider = authSessionCookieInterceptorProvider;
    this.tiduanApiErrorInterceptorProvider = tiduanApiErrorInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // The three interceptors are resolved one after another and passed by position. Their
    // parameter types all differ, so swapping two arguments would not compile. This factory sets
    // no order for how the client applies them; that order is decided inside the module method.
    return provideOkHttpClient(mobileClientHeaderInterceptorProvider.get(), authSessionCookieInterceptorProvider.get(), tiduanApiErrorInterceptorProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(
      Provider<MobileClientHeaderInterceptor> mobileClientHeaderInterceptorProvider,
      Provider<AuthSessionCookieInterceptor> authSessionCookieInterceptorProvider,
      Provider<TiduanApiErrorInterceptor> tiduanApiErrorInterceptorProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(mobileClientHeaderInterceptorProvider, authSessionCookieInterceptorProvider, tiduanApiErrorInterceptorProvider);
  }

  public static OkHttpClient provideOkHttpClient(
      MobileClientHeaderInterceptor mobileClientHeaderInterceptor,
      AuthSessionCookieInterceptor authSessionCookieInterceptor,
      TiduanApiErrorInterceptor tiduanApiErrorInterceptor) {
    // checkNotNullFromProvides throws NullPointerException if the module method returns null. A
    // missing client therefore fails here, when it is injected, rather than later when a request
    // is made.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(mobileClientHeaderInterceptor, authSessionCookieInterceptor, tiduanApiErrorInterceptor));
  }
}
