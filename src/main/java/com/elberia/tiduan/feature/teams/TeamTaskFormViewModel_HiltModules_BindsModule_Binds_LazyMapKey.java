/*
 * Records TeamTaskFormViewModel's qualified name as a string for the BindsModule entry, with a
 * static field of that type.
 */
package com.elberia.tiduan.feature.teams;

/** @see TeamTaskFormViewModel */
public final class TeamTaskFormViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TeamTaskFormViewModel keepFieldType;

  /** @see TeamTaskFormViewModel */
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.teams.TeamTaskFormViewModel";
}
