/*
 * Keeps TeamTaskDetailViewModel's qualified name as a string for the BindsModule entry, next to a
 * static field of that type.
 */
package com.elberia.tiduan.feature.teams;

/** @see TeamTaskDetailViewModel */
public final class TeamTaskDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TeamTaskDetailViewModel keepFieldType;

  /** @see TeamTaskDetailViewModel */
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.teams.TeamTaskDetailViewModel";
}
