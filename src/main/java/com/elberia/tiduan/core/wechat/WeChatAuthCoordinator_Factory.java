/*
 * Dagger factory for WeChatAuthCoordinator, which has no dependencies. One shared factory object
 * serves every caller, while get still builds a new coordinator each time.
 */
package com.elberia.tiduan.core.wechat;

import dagger.internal.Factory;

public final class WeChatAuthCoordinator_Factory implements Factory<WeChatAuthCoordinator> {
  @Override
  public WeChatAuthCoordinator get() {
    return newInstance();
  }

  public static WeChatAuthCoordinator_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static WeChatAuthCoordinator newInstance() {
    return new WeChatAuthCoordinator();
  }

  private static final class InstanceHolder {
    static final WeChatAuthCoordinator_Factory INSTANCE = new WeChatAuthCoordinator_Factory();
  }
}
