/*
 * Supplies the KeyModule's true marker for ProfileSetupViewModel as a boxed Boolean. create always
 * returns one shared factory, which is built lazily by the InstanceHolder class. Sharing one
 * instance works because the factory holds no state.
 */
package com.elberia.tiduan.feature.profile;

import dagger.internal.Factory;

@SuppressWarnings({
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ProfileSetupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProfileSetupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProfileSetupViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ProfileSetupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProfileSetupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
