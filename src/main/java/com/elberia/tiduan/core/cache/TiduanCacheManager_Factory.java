/*
 * Supplies TiduanCacheManager from an Android Context. Each get() resolves the Context and builds
 * a new manager through newInstance(), which can also be called directly with any Context.
 */
package com.elberia.tiduan.core.cache;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TiduanCacheManager_Factory implements Factory<TiduanCacheManager> {
  private final Provider<Context> contextProvider;

  private TiduanCacheManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TiduanCacheManager get() {
    return newInstance(contextProvider.get());
  }

  public static TiduanCacheManager_Factory create(Provider<Context> contextProvider) {
    return new TiduanCacheManager_Factory(contextProvider);
  }

  public static TiduanCacheManager newInstance(Context context) {
    return new TiduanCacheManager(context);
  }
}
