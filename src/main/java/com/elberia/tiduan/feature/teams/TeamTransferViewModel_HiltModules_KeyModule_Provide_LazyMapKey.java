/*
 * Keeps TeamTransferViewModel's qualified name as a string for the KeyModule entry, beside an
 * unassigned field of that type.
 */
package com.elberia.tiduan.feature.teams;

/** @see TeamTransferViewModel */
public final class TeamTransferViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings({
      "unused",
      "cast"
  })
  static TeamTransferViewModel keepFieldType;

  /** @see TeamTransferViewModel */
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.teams.TeamTransferViewModel";
}
