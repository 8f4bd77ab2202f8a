/*
 * Supplies the class-name string that keys TeamNotificationTaskListPrimerViewModel's BindsModule
 * entry in the lazily keyed map.
 */
package com.elberia.tiduan.feature.teams;

public final class TeamNotificationTaskListPrimerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TeamNotificationTaskListPrimerViewModel keepFieldType;

  public static String lazyClassKeyName =
       "com.elberia.tiduan.feature.teams.TeamNotificationTaskListPrimerViewModel";
}
