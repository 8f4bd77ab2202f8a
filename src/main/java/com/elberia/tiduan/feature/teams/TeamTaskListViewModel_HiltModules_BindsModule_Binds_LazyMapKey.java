/*
 * Stores TeamTaskListViewModel's qualified name as a string for the BindsModule entry, alongside a
 * field of that type.
 */
package com.elberia.tiduan.feature.teams;

/** @see TeamTaskListViewModel */
public final class TeamTaskListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TeamTaskListViewModel keepFieldType;

  /** @see TeamTaskListViewModel */
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.teams.TeamTaskListViewModel";
}
