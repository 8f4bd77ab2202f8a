/*
 * Supplies TiduanApiErrorInterceptor, which takes no dependencies. The factory itself is a lazily
 * created single instance held in InstanceHolder, and every get() or newInstance() call returns a
 * new interceptor.
 */
package com.elberia.tiduan.core.network;

import dagger.internal.Factory;

public final class TiduanApiErrorInterceptor_Factory implements Factory<TiduanApiErrorInterceptor> {
  @Override
  public TiduanApiErrorInterceptor get() {
    return newInstance();
  }

  public static TiduanApiErrorInterceptor_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TiduanApiErrorInterceptor newInstance() {
    return new TiduanApiErrorInterceptor();
  }

  private static final class InstanceHolder {
    static final TiduanApiErrorInterceptor_Factory INSTANCE = new TiduanApiErrorInterceptor_Factory();
  }
}
