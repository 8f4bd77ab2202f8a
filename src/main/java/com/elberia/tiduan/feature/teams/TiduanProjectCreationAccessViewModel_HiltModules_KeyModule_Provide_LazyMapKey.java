package com.elberia.tiduan.feature.teams;

/**
 * A class to retrieve the {@link ViewModel} class for a {@link ViewModel} via a lazily-generated
 * string, and therefore avoids us having to directly reference the actual {@link ViewModel} class.
 */
public final class TiduanProjectCreationAccessViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must match the view model's fully qualified name, so renaming or moving it must update this.
   */
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.teams.TiduanProjectCreationAccessViewModel";

  static TiduanProjectCreationAccessViewModel keepFieldType = null;

}
