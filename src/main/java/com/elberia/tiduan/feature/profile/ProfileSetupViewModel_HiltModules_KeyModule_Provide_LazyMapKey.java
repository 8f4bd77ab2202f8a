/*
 * Names ProfileSetupViewModel as the string map key for the KeyModule marker binding.
 */
package com.elberia.tiduan.feature.profile;

public final class ProfileSetupViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProfileSetupViewModel keepFieldType;

  public static String lazyClassKeyName = "com.elberia.tiduan.feature.profile.ProfileSetupViewModel";
}
