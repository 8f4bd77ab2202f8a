/*
 * Builds TiduanCheckInLocalReminderScheduler instances for Dagger. create wraps four providers
 * once. Each get call then pulls a Context, a preferences DataStore, a Json and a
 * TiduanNotificationRepository from those providers and hands them to newInstance, which runs the
 * constructor.
 */
package com.elberia.tiduan.core.notification;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

public final class TiduanCheckInLocalReminderScheduler_Factory implements Factory<TiduanCheckInLocalReminderScheduler> {
  private final Provider<Context> contextProvider;

  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<TiduanNotificationRepository> notificationRepositoryProvider;

  private TiduanCheckInLocalReminderScheduler_Factory(Provider<Context> contextProvider,
      Provider<DataStore<Preferences>> dataStoreProvider, Provider<Json> jsonProvider,
      Provider<TiduanNotificationRepository> notificationRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.jsonProvider = jsonProvider;
    this.notificationRepositoryProvider = notificationRepositoryProvider;
  }

  @Override
  public TiduanCheckInLocalReminderScheduler get() {
    // Every provider is queried on each call, so whether schedulers share dependencies depends on
    // how those providers are scoped, not on this class; the argument order must match the
    // constructor's.
    return newInstance(contextProvider.get(), dataStoreProvider.get(), jsonProvider.get(), notificationRepositoryProvider.get());
  }

  /**
   * The constructor is private, so this is the only way to obtain the factory.
   */
  public static TiduanCheckInLocalReminderScheduler_Factory create(
      Provider<Context> contextProvider, Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<Json> jsonProvider,
      Provider<TiduanNotificationRepository> notificationRepositoryProvider) {
    return new TiduanCheckInLocalReminderScheduler_Factory(contextProvider, dataStoreProvider, jsonProvider, notificationRepositoryProvider);
  }

  /**
   * Static entry point for callers that already hold all four dependencies and do not need the
   * providers.
   */
  public static TiduanCheckInLocalReminderScheduler newInstance(Context context,
      DataStore<Preferences> dataStore, Json json,
      TiduanNotificationRepository notificationRepository) {
    return new TiduanCheckInLocalReminderScheduler(context, dataStore, json, notificationRepository);
  }
}
