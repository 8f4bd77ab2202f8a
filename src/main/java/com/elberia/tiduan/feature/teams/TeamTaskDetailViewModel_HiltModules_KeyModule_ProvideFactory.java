/*
 * Supplies the Boolean for KeyModule's key-set entry. get boxes the value of provide, which
 * forwards to KeyModule.provide and so returns true.
 */
package com.elberia.tiduan.feature.teams;

import dagger.internal.Factory;

public final class TeamTaskDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TeamTaskDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TeamTaskDetailViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder builds the one shared instance only when create first touches it.
   */
  private static final class InstanceHolder {
    static final TeamTaskDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TeamTaskDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
