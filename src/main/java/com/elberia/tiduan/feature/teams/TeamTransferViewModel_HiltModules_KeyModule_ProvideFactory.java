/*
 * Supplies the Boolean for TeamTransferViewModel's key-set entry. get boxes the result of provide,
 * which forwards to KeyModule.provide and so is true.
 */
package com.elberia.tiduan.feature.teams;

import dagger.internal.Factory;

public final class TeamTransferViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TeamTransferViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TeamTransferViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder creates the one shared factory on first use of create.
   */
  private static final class InstanceHolder {
    static final TeamTransferViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TeamTransferViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
