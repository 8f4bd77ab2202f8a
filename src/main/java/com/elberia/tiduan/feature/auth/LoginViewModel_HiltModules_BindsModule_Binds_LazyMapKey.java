/*
 * Records the lazy class key's class name and keeps a field typed to that class.
 */
package com.elberia.tiduan.feature.auth;

public final class LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.auth.LoginViewModel";

  static LoginViewModel keepFieldType;
}
