/*
 * Hands Dagger the constant true from TeamInfoViewModel's KeyModule, boxed in get.
 */
package com.elberia.tiduan.feature.teams;

import dagger.internal.Factory;

public final class TeamInfoViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Returns the single shared instance rather than allocating a new one.
   */
  public static TeamInfoViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Static, so it can be called without a factory instance.
   */
  public static boolean provide() {
    return TeamInfoViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Initialized once, on first access.
   */
  private static final class InstanceHolder {
    static final TeamInfoViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TeamInfoViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
