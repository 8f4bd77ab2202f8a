/*
 * Supplies the KeyModule's true marker for TiduanHomeViewModel as a boxed Boolean. create always
 * returns one shared factory, built the first time InstanceHolder is touched. A single instance
 * works because the factory has no state.
 */
package com.elberia.tiduan.feature.home;

import dagger.internal.Factory;

@SuppressWarnings({
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class TiduanHomeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TiduanHomeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TiduanHomeViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final TiduanHomeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TiduanHomeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
