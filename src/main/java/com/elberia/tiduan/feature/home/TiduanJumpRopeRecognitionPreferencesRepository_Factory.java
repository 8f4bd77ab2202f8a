/*
 * Creates TiduanJumpRopeRecognitionPreferencesRepository objects backed by a preferences DataStore
 * that comes from a single provider. create only wraps the provider. Each get asks the provider
 * once and passes the result to newInstance.
 */
package com.elberia.tiduan.feature.home;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class TiduanJumpRopeRecognitionPreferencesRepository_Factory implements Factory<TiduanJumpRopeRecognitionPreferencesRepository> {
  // Resolved on each get rather than at creation. Whether repositories share one store depends on
  // how this provider is bound.
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private TiduanJumpRopeRecognitionPreferencesRepository_Factory(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public TiduanJumpRopeRecognitionPreferencesRepository get() {
    return newInstance(dataStoreProvider.get());
  }

  public static TiduanJumpRopeRecognitionPreferencesRepository_Factory create(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    return new TiduanJumpRopeRecognitionPreferencesRepository_Factory(dataStoreProvider);
  }

  // A direct path for callers that already hold a DataStore. get uses it too, so the two cannot
  // drift apart.
  public static TiduanJumpRopeRecognitionPreferencesRepository newInstance(
      DataStore<Preferences> dataStore) {
    return new TiduanJumpRopeRecognitionPreferencesRepository(dataStore);
  }
}
