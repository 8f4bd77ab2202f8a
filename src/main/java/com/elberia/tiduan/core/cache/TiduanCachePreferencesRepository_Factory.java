/*
 * Builds TiduanCachePreferencesRepository around a Jetpack DataStore of Preferences. create()
 * stores the DataStore provider, and get() resolves it and calls the constructor through
 * newInstance().
 */
package com.elberia.tiduan.core.cache;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TiduanCachePreferencesRepository_Factory implements Factory<TiduanCachePreferencesRepository> {
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private TiduanCachePreferencesRepository_Factory(Provider<DataStore<Preferences>> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  /**
   * This factory caches nothing, so whether repositories from separate get() calls share one
   * DataStore depends entirely on the provider's scope.
   */
  @Override
  public TiduanCachePreferencesRepository get() {
    return newInstance(dataStoreProvider.get());
  }

  public static TiduanCachePreferencesRepository_Factory create(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    return new TiduanCachePreferencesRepository_Factory(dataStoreProvider);
  }

  public static TiduanCachePreferencesRepository newInstance(DataStore<Preferences> dataStore) {
    return new TiduanCachePreferencesRepository(dataStore);
  }
}
