/*
 * Names ProfileViewModel as the string map key for the KeyModule marker binding.
 */
package com.elberia.tiduan.feature.profile;

public final class ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProfileViewModel keepFieldType;

  public static String lazyClassKeyName = "com.elberia.tiduan.feature.profile.ProfileViewModel";
}
