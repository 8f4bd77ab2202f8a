/*
 * Registers TeamTransferViewModel in Hilt's view model map under its lazy class key. BindsModule
 * maps the key to the view model typed as ViewModel, and KeyModule marks the same key as present
 * with true.
 */
package com.elberia.tiduan.feature.teams;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TeamTransferViewModel_HiltModules {
  private TeamTransferViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds declares that the injected TeamTransferViewModel is the ViewModel value for this key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(TeamTransferViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(TeamTransferViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TeamTransferViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
