/*
 * Holds TiduanMembershipViewModel's qualified name as a string for the BindsModule entry, next to
 * a static field of that type.
 */
package com.elberia.tiduan.feature.teams;

/** @see TiduanMembershipViewModel */
public final class TiduanMembershipViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TiduanMembershipViewModel keepFieldType;

  /** @see TiduanMembershipViewModel */
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.teams.TiduanMembershipViewModel";
}
