/*
 * Holds the class-name string that keys the KeyModule entry for TeamInviteSettingsViewModel.
 */
package com.elberia.tiduan.feature.teams;

public final class TeamInviteSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.teams.TeamInviteSettingsViewModel";

  static TeamInviteSettingsViewModel keepFieldType;
}
