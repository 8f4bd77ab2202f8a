/*
 * Records the lazy class key's class name as a string and keeps a field typed to that class.
 */
package com.elberia.tiduan.feature.app;

public final class TiduanAppViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.app.TiduanAppViewModel";

  static TiduanAppViewModel keepFieldType;
}
