/*
 * Supplies AppleAuthCoordinator from a kotlinx.serialization Json instance. get() takes the Json
 * from its provider and passes it to newInstance(), which builds a new coordinator on each call.
 */
package com.elberia.tiduan.core.apple;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

public final class AppleAuthCoordinator_Factory implements Factory<AppleAuthCoordinator> {
  private final Provider<Json> jsonProvider;

  private AppleAuthCoordinator_Factory(Provider<Json> jsonProvider) {
    this.jsonProvider = jsonProvider;
  }

  @Override
  public AppleAuthCoordinator get() {
    return newInstance(jsonProvider.get());
  }

  public static AppleAuthCoordinator_Factory create(Provider<Json> jsonProvider) {
    return new AppleAuthCoordinator_Factory(jsonProvider);
  }

  public static AppleAuthCoordinator newInstance(Json json) {
    return new AppleAuthCoordinator(json);
  }
}
