/*
 * Registers TeamTaskListViewModel in Hilt's view model map under a lazy class key. BindsModule
 * maps the key to the view model as a ViewModel, while KeyModule adds the same key to the key set
 * with a true value.
 */
package com.elberia.tiduan.feature.teams;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TeamTaskListViewModel_HiltModules {
  private TeamTaskListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TeamTaskListViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(TeamTaskListViewModel vm);
  }

  /**
   * Both modules must name the same class in LazyClassKey so their entries match.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TeamTaskListViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
