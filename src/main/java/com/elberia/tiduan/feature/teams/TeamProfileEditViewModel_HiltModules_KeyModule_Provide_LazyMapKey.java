/*
 * Holds TeamProfileEditViewModel's fully qualified name as a string constant, next to a static
 * field of that type that is never assigned here.
 */
package com.elberia.tiduan.feature.teams;

/** @see TeamProfileEditViewModel */
public final class TeamProfileEditViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings({
      "unused",
      "cast"
  })
  static TeamProfileEditViewModel keepFieldType;

  /** @see TeamProfileEditViewModel */
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.teams.TeamProfileEditViewModel";
}
