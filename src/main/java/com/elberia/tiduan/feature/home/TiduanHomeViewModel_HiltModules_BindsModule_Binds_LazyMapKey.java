/*
 * Names TiduanHomeViewModel as the string map key for the BindsModule binding.
 */
package com.elberia.tiduan.feature.home;

public final class TiduanHomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TiduanHomeViewModel keepFieldType;

  public static String lazyClassKeyName = "com.elberia.tiduan.feature.home.TiduanHomeViewModel";
}
