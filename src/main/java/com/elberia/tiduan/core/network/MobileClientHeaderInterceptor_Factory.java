/*
 * Supplies MobileClientHeaderInterceptor, which takes no dependencies. create() hands out one
 * shared factory instance, while each get() still builds a new interceptor.
 */
package com.elberia.tiduan.core.network;

import dagger.internal.Factory;

public final class MobileClientHeaderInterceptor_Factory implements Factory<MobileClientHeaderInterceptor> {
  @Override
  public MobileClientHeaderInterceptor get() {
    return newInstance();
  }

  public static MobileClientHeaderInterceptor_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MobileClientHeaderInterceptor newInstance() {
    return new MobileClientHeaderInterceptor();
  }

  /**
   * The JVM initializes this holder class only on first access from create(), so the shared
   * factory is built lazily and only once.
   */
  private static final class InstanceHolder {
    static final MobileClientHeaderInterceptor_Factory INSTANCE = new MobileClientHeaderInterceptor_Factory();
  }
}
