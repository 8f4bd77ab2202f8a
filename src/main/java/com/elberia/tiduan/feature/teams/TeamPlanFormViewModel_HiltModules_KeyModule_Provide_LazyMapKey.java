/*
 * Class-name string that keys TeamPlanFormViewModel's KeyModule entry in Hilt's KeySet map.
 */
package com.elberia.tiduan.feature.teams;

public final class TeamPlanFormViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static TeamPlanFormViewModel keepFieldType;

  public static String lazyClassKeyName =
       "com.elberia.tiduan.feature.teams.TeamPlanFormViewModel";
}
