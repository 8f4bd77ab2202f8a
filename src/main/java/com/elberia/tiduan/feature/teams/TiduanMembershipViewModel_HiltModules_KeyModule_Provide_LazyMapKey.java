/*
 * Holds TiduanMembershipViewModel's qualified name as a string for the KeyModule entry, next to an
 * unassigned static field of that type.
 */
package com.elberia.tiduan.feature.teams;

/** @see TiduanMembershipViewModel */
public final class TiduanMembershipViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings({
      "unused",
      "cast"
  })
  static TiduanMembershipViewModel keepFieldType;

  /** @see TiduanMembershipViewModel */
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.teams.TiduanMembershipViewModel";
}
