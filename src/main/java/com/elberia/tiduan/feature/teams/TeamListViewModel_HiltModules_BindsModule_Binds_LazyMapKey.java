/*
 * Gives the class-name string that keys TeamListViewModel's BindsModule entry in the lazy map.
 */
package com.elberia.tiduan.feature.teams;

public final class TeamListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TeamListViewModel keepFieldType;

  public static String lazyClassKeyName =
       "com.elberia.tiduan.feature.teams.TeamListViewModel";
}
