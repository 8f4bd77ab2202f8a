/*
 * Dagger factory for TeamListViewModel's KeyModule entry; get() and provide() both forward to
 * KeyModule.provide(), which returns true.
 */
package com.elberia.tiduan.feature.teams;

import dagger.internal.Factory;

public final class TeamListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TeamListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TeamListViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the shared instance is built on the first create() call, and JVM class
   * initialization guarantees there is only one.
   */
  private static final class InstanceHolder {
    static final TeamListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TeamListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
