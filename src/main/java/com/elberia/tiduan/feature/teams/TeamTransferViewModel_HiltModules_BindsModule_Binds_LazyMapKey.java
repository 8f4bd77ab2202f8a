/*
 * Keeps TeamTransferViewModel's qualified name as a string for the BindsModule entry, with a
 * static field of that type.
 */
package com.elberia.tiduan.feature.teams;

/** @see TeamTransferViewModel */
public final class TeamTransferViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TeamTransferViewModel keepFieldType;

  /** @see TeamTransferViewModel */
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.teams.TeamTransferViewModel";
}
