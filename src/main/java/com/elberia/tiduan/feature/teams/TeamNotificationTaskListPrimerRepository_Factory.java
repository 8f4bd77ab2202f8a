/*
 * Dagger factory that builds TeamNotificationTaskListPrimerRepository around a Preferences
 * DataStore. create() stores the DataStore provider, and get() fetches from it and calls
 * newInstance, which invokes the constructor directly, so each get() yields a fresh repository
 * object.
 */
package com.elberia.tiduan.feature.teams;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamNotificationTaskListPrimerRepository_Factory implements Factory<TeamNotificationTaskListPrimerRepository> {
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private TeamNotificationTaskListPrimerRepository_Factory(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public TeamNotificationTaskListPrimerRepository get() {
    return newInstance(dataStoreProvider.get());
  }

  public static TeamNotificationTaskListPrimerRepository_Factory create(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    return new TeamNotificationTaskListPrimerRepository_Factory(dataStoreProvider);
  }

  /**
   * Static and provider-free, so callers that already hold a DataStore can build the repository
   * directly.
   */
  public static TeamNotificationTaskListPrimerRepository newInstance(
      DataStore<Preferences> dataStore) {
    return new TeamNotificationTaskListPrimerRepository(dataStore);
  }
}
