/*
 * Supplies the Boolean for TeamTaskListViewModel's key-set entry. get boxes provide's value, which
 * comes from KeyModule.provide and is true.
 */
package com.elberia.tiduan.feature.teams;

import dagger.internal.Factory;

public final class TeamTaskListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TeamTaskListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TeamTaskListViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers creating the single shared factory until create first runs.
   */
  private static final class InstanceHolder {
    static final TeamTaskListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TeamTaskListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
