/*
 * Creates TeamCheckInLandingPageRepository objects from a provider of a Preferences DataStore.
 * create wraps the provider in a factory, and get asks the provider for a DataStore on every call.
 * newInstance passes that DataStore straight to the repository constructor.
 */
package com.elberia.tiduan.feature.teams;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TeamCheckInLandingPageRepository_Factory implements Factory<TeamCheckInLandingPageRepository> {
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private TeamCheckInLandingPageRepository_Factory(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public TeamCheckInLandingPageRepository get() {
    return newInstance(dataStoreProvider.get());
  }

  public static TeamCheckInLandingPageRepository_Factory create(
      Provider<DataStore<Preferences>> dataStoreProvider) {
    return new TeamCheckInLandingPageRepository_Factory(dataStoreProvider);
  }

  public static TeamCheckInLandingPageRepository newInstance(DataStore<Preferences> dataStore) {
    return new TeamCheckInLandingPageRepository(dataStore);
  }
}
