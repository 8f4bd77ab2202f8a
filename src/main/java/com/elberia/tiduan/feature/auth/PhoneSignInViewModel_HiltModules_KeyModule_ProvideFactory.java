/*
 * Supplies the constant true that KeyModule contributes under PhoneSignInViewModel's key. Both get
 * and the static provide delegate to KeyModule.provide.
 */
package com.elberia.tiduan.feature.auth;

import dagger.internal.Factory;

public final class PhoneSignInViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PhoneSignInViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PhoneSignInViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays building the one shared instance until create first runs.
   */
  private static final class InstanceHolder {
    static final PhoneSignInViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PhoneSignInViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
