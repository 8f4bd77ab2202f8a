/*
 * Registers TiduanProjectCreationAccessViewModel in Hilt's view model map under its lazy class
 * key. BindsModule maps the key to the view model typed as ViewModel, while KeyModule adds the
 * same key to the key set with a true value.
 */
package com.elberia.tiduan.feature.teams;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TiduanProjectCreationAccessViewModel_HiltModules {
  private TiduanProjectCreationAccessViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TiduanProjectCreationAccessViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(TiduanProjectCreationAccessViewModel vm);
  }

  /**
   * KeyModule names the same class in LazyClassKey as BindsModule, so both entries share one key.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TiduanProjectCreationAccessViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
