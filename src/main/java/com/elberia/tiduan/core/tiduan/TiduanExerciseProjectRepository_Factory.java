/*
 * Supplies TiduanExerciseProjectRepository objects to Dagger. create captures a TiduanApiService
 * provider, and get resolves that provider and builds the repository through newInstance, so each
 * call yields a distinct repository object.
 */
package com.elberia.tiduan.core.tiduan;

import com.elberia.tiduan.core.network.TiduanApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TiduanExerciseProjectRepository_Factory implements Factory<TiduanExerciseProjectRepository> {
  private final Provider<TiduanApiService> apiProvider;

  private TiduanExerciseProjectRepository_Factory(Provider<TiduanApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public TiduanExerciseProjectRepository get() {
    return newInstance(apiProvider.get());
  }

  public static TiduanExerciseProjectRepository_Factory create(
      Provider<TiduanApiService> apiProvider) {
    return new TiduanExerciseProjectRepository_Factory(apiProvider);
  }

  /**
   * The constructor call is kept apart from get so that one creation path serves both
   * provider-based and direct callers.
   */
  public static TiduanExerciseProjectRepository newInstance(TiduanApiService api) {
    return new TiduanExerciseProjectRepository(api);
  }
}
