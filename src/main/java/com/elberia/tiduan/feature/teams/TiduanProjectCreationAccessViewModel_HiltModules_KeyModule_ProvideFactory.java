/*
 * Dagger factory that supplies a Boolean by delegating to the KeyModule provide method, with one
 * shared factory instance handed out by create.
 */
package com.elberia.tiduan.feature.teams;

import dagger.internal.Factory;

public final class TiduanProjectCreationAccessViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the primitive boolean from provide into the Boolean that Factory requires.
    return provide();
  }

  public static TiduanProjectCreationAccessViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TiduanProjectCreationAccessViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder once, on the first access to INSTANCE, so the factory is
   * created lazily.
   */
  private static final class InstanceHolder {
    static final TiduanProjectCreationAccessViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TiduanProjectCreationAccessViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
