/*
 * Supplies the Boolean for TiduanMembershipViewModel's key-set entry. get boxes provide's result,
 * and provide forwards to KeyModule.provide, which returns true.
 */
package com.elberia.tiduan.feature.teams;

import dagger.internal.Factory;

public final class TiduanMembershipViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TiduanMembershipViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TiduanMembershipViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder idiom builds the single shared factory only when create is first called.
   */
  private static final class InstanceHolder {
    static final TiduanMembershipViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TiduanMembershipViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
