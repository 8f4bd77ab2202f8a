/*
 * Hooks TeamCurrentMemberEditViewModel into Hilt's ViewModel lookup with two Dagger modules under
 * one LazyClassKey. BindsModule enters the instance into the HiltViewModelMap multibinding, and
 * KeyModule enters true into the HiltViewModelMap.KeySet multibinding.
 */
package com.elberia.tiduan.feature.teams;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TeamCurrentMemberEditViewModel_HiltModules {
  private TeamCurrentMemberEditViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TeamCurrentMemberEditViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(TeamCurrentMemberEditViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is constant, so only the class key distinguishes this entry.
     */
    @Provides
    @IntoMap
    @LazyClassKey(TeamCurrentMemberEditViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
