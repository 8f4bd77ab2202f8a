/*
 * Records the lazy class key's class name as a string and keeps a field typed to that class.
 */
package com.elberia.tiduan.feature.auth;

public final class PhoneSignInViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.elberia.tiduan.feature.auth.PhoneSignInViewModel";

  static PhoneSignInViewModel keepFieldType;
}
