/*
 * Supplies the Boolean for TeamTaskFormViewModel's key-set entry. get boxes provide's result, and
 * provide forwards to KeyModule.provide, which returns true.
 */
package com.elberia.tiduan.feature.teams;

import dagger.internal.Factory;

public final class TeamTaskFormViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TeamTaskFormViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TeamTaskFormViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder idiom creates the shared instance lazily, on the first call to create.
   */
  private static final class InstanceHolder {
    static final TeamTaskFormViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TeamTaskFormViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
