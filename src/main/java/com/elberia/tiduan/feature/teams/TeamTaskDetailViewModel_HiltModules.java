/*
 * Registers TeamTaskDetailViewModel in Hilt's view model map under a lazy class key. BindsModule
 * maps that key to the view model, typed as ViewModel, and KeyModule puts the same key into the
 * key set with a true value.
 */
package com.elberia.tiduan.feature.teams;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TeamTaskDetailViewModel_HiltModules {
  private TeamTaskDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TeamTaskDetailViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(TeamTaskDetailViewModel vm);
  }

  /**
   * KeyModule must use the same class key as BindsModule, or the two map entries would not line
   * up.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TeamTaskDetailViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
