/*
 * Provides KeyModule's constant true for TeamInviteSettingsViewModel to Dagger, boxed to Boolean
 * by get.
 */
package com.elberia.tiduan.feature.teams;

import dagger.internal.Factory;

public final class TeamInviteSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * The factory holds no fields, so one shared instance is returned.
   */
  public static TeamInviteSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TeamInviteSettingsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Created on first use through the JVM's class initialization.
   */
  private static final class InstanceHolder {
    static final TeamInviteSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TeamInviteSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
