/*
 * Names TiduanHomeViewModel as the string map key for the KeyModule marker binding.
 */
package com.elberia.tiduan.feature.home;

public final class TiduanHomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static TiduanHomeViewModel keepFieldType;

  public static String lazyClassKeyName = "com.elberia.tiduan.feature.home.TiduanHomeViewModel";
}
