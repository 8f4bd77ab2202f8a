/*
 * Records TeamTaskFormViewModel's qualified name as a string for the KeyModule entry, beside an
 * unassigned field of that type.
 */
package com.elberia.tiduan.feature.teams;

/** @see TeamTaskFormViewModel */
public final class TeamTaskFormViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings({
      "unused",
      "cast"
  })
  static TeamTaskFormViewModel keepFieldType;

  /** @see TeamTaskFormViewModel */
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.teams.TeamTaskFormViewModel";
}
