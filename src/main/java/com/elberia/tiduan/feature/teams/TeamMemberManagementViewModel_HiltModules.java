/*
 * Registers TeamMemberManagementViewModel with Hilt's ViewModel maps through two Dagger modules
 * that share one lazy class key. BindsModule maps the key to the ViewModel instance, and KeyModule
 * maps it to a true marker in the KeySet map.
 */
package com.elberia.tiduan.feature.teams;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TeamMemberManagementViewModel_HiltModules {
  private TeamMemberManagementViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TeamMemberManagementViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(TeamMemberManagementViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TeamMemberManagementViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
