/*
 * Stores TeamTaskListViewModel's qualified name as a string for the KeyModule entry, next to an
 * unassigned field of that type.
 */
package com.elberia.tiduan.feature.teams;

/** @see TeamTaskListViewModel */
public final class TeamTaskListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings({
      "unused",
      "cast"
  })
  static TeamTaskListViewModel keepFieldType;

  /** @see TeamTaskListViewModel */
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.teams.TeamTaskListViewModel";
}
