/*
 * Registers ProfileViewModel in Hilt's view model maps. BindsModule places the instance in the
 * ViewModel map, and KeyModule marks its class key as present.
 */
package com.elberia.tiduan.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProfileViewModel_HiltModules {
  private ProfileViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Exposes the injected view model as a ViewModel, under a map key that is the class name
     * string.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ProfileViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    public abstract ViewModel binds(ProfileViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The true value only records that the key is in the key set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ProfileViewModel.class)
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
