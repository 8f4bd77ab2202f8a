/*
 * Factory for the KeyModule boolean of TeamCreateJoinViewModel; get boxes the result of
 * KeyModule.provide, which is always true.
 */
package com.elberia.tiduan.feature.teams;

import dagger.internal.Factory;

public final class TeamCreateJoinViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Every call returns the same stateless instance held by InstanceHolder.
   */
  public static TeamCreateJoinViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TeamCreateJoinViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Loaded lazily, on the first use of create.
   */
  private static final class InstanceHolder {
    static final TeamCreateJoinViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TeamCreateJoinViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
