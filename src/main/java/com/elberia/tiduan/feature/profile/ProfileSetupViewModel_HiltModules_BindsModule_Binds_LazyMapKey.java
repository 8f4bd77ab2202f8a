/*
 * Names ProfileSetupViewModel as the string map key for the BindsModule binding.
 */
package com.elberia.tiduan.feature.profile;

public final class ProfileSetupViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ProfileSetupViewModel keepFieldType;

  public static String lazyClassKeyName = "com.elberia.tiduan.feature.profile.ProfileSetupViewModel";
}
