/*
 * Holds TeamTaskDetailViewModel's qualified name as a string for the KeyModule entry, next to an
 * unassigned field of that type.
 */
package com.elberia.tiduan.feature.teams;

/** @see TeamTaskDetailViewModel */
public final class TeamTaskDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings({
      "unused",
      "cast"
  })
  static TeamTaskDetailViewModel keepFieldType;

  /** @see TeamTaskDetailViewModel */
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.teams.TeamTaskDetailViewModel";
}
