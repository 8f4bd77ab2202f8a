/*
 * Holds the class-name string that keys TeamMemberManagementViewModel's KeyModule entry in the
 * KeySet map.
 */
package com.elberia.tiduan.feature.teams;

public final class TeamMemberManagementViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static TeamMemberManagementViewModel keepFieldType;

  public static String lazyClassKeyName =
       "com.elberia.tiduan.feature.teams.TeamMemberManagementViewModel";
}
