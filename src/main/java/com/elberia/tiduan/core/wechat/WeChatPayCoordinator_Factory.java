/*
 * Dependency-free Dagger factory for WeChatPayCoordinator. create returns one shared factory,
 * while get and newInstance build a new coordinator on each call.
 */
package com.elberia.tiduan.core.wechat;

import dagger.internal.Factory;

public final class WeChatPayCoordinator_Factory implements Factory<WeChatPayCoordinator> {
  @Override
  public WeChatPayCoordinator get() {
    return newInstance();
  }

  public static WeChatPayCoordinator_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static WeChatPayCoordinator newInstance() {
    return new WeChatPayCoordinator();
  }

  /**
   * The holder class delays creating the shared factory until create first touches it.
   */
  private static final class InstanceHolder {
    static final WeChatPayCoordinator_Factory INSTANCE = new WeChatPayCoordinator_Factory();
  }
}
