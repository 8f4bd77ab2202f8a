/*
 * Creates PrivacyConsentRepository objects over a preferences DataStore. create stores the
 * provider, and each get resolves it once and builds a repository through newInstance.
 */
package com.elberia.tiduan.feature.onboarding;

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
public final class PrivacyConsentRepository_Factory implements Factory<PrivacyConsentRepository> {
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private PrivacyConsentRepository_Factory(Provider<DataStore<Preferences>> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public PrivacyConsentRepository get() {
    // Any failure in the provider propagates from here, and no repository is built.
    return newInstance(dataStoreProvider.get());
  }

  public static PrivacyConsentRepository_Factory create(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    return new PrivacyConsentRepository_Factory(dataStoreProvider);
  }

  // Usable without a factory when the DataStore is already at hand.
  public static PrivacyConsentRepository newInstance(DataStore<Preferences> dataStore) {
    return new PrivacyConsentRepository(dataStore);
  }
}
