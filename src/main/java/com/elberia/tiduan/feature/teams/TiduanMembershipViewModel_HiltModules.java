/*
 * Registers TiduanMembershipViewModel in Hilt's view model map under a lazy class key. BindsModule
 * maps that key to the view model as a ViewModel, and KeyModule records the same key in the key
 * set with a true value.
 */
package com.elberia.tiduan.feature.teams;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TiduanMembershipViewModel_HiltModules {
  private TiduanMembershipViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TiduanMembershipViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(TiduanMembershipViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is only a presence marker for the key; it carries no other data.
     */
    @Provides
    @IntoMap
    @LazyClassKey(TiduanMembershipViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
