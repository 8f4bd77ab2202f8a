/*
 * Records TiduanProjectCreationAccessViewModel's fully qualified name as a string for the
 * BindsModule entry, together with a static field declared with that type.
 */
package com.elberia.tiduan.feature.teams;

/** @see TiduanProjectCreationAccessViewModel */
public final class TiduanProjectCreationAccessViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TiduanProjectCreationAccessViewModel keepFieldType;

  /** @see TiduanProjectCreationAccessViewModel */
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.teams.TiduanProjectCreationAccessViewModel";
}
