/*
 * Registers TeamTaskFormViewModel in Hilt's view model map under its lazy class key. BindsModule
 * exposes the view model as a ViewModel for that key, and KeyModule marks the same key as present
 * with true.
 */
package com.elberia.tiduan.feature.teams;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TeamTaskFormViewModel_HiltModules {
  private TeamTaskFormViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TeamTaskFormViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(TeamTaskFormViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value true is only a presence marker; the key itself carries the information.
     */
    @Provides
    @IntoMap
    @LazyClassKey(TeamTaskFormViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
