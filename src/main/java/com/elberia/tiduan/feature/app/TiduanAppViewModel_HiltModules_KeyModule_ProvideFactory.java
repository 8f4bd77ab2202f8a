/*
 * Supplies the constant true that KeyModule contributes under TiduanAppViewModel's key. Both get
 * and the static provide delegate to KeyModule.provide.
 */
package com.elberia.tiduan.feature.app;

import dagger.internal.Factory;

public final class TiduanAppViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TiduanAppViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TiduanAppViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays building the one shared instance until create first runs.
   */
  private static final class InstanceHolder {
    static final TiduanAppViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TiduanAppViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
