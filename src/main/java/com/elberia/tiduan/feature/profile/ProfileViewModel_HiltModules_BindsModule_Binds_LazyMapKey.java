/*
 * Names ProfileViewModel as the string map key for the BindsModule binding.
 */
package com.elberia.tiduan.feature.profile;

public final class ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ProfileViewModel keepFieldType;

  public static String lazyClassKeyName = "com.elberia.tiduan.feature.profile.ProfileViewModel";
}
