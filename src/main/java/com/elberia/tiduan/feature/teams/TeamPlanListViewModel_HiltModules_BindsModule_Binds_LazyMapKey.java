/*
 * Class-name string that keys TeamPlanListViewModel's BindsModule entry in Hilt's lazily keyed
 * ViewModel map.
 */
package com.elberia.tiduan.feature.teams;

public final class TeamPlanListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TeamPlanListViewModel keepFieldType;

  public static String lazyClassKeyName =
       "com.elberia.tiduan.feature.teams.TeamPlanListViewModel";
}
