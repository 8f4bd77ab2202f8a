/*
 * Builds TiduanProjectCreationAccessViewModel instances. create keeps a
 * TiduanSubscriptionRepository provider, and each get fetches a repository from it and passes it
 * to newInstance, which calls the constructor.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.tiduan.TiduanSubscriptionRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TiduanProjectCreationAccessViewModel_Factory implements Factory<TiduanProjectCreationAccessViewModel> {
  private final Provider<TiduanSubscriptionRepository> subscriptionRepositoryProvider;

  private TiduanProjectCreationAccessViewModel_Factory(
      Provider<TiduanSubscriptionRepository> subscriptionRepositoryProvider) {
    this.subscriptionRepositoryProvider = subscriptionRepositoryProvider;
  }

  @Override
  public TiduanProjectCreationAccessViewModel get() {
    // The provider is queried on every call, so each get returns a new view model; whether the
    // repository instance is shared depends on the provider's scope.
    return newInstance(subscriptionRepositoryProvider.get());
  }

  public static TiduanProjectCreationAccessViewModel_Factory create(
      Provider<TiduanSubscriptionRepository> subscriptionRepositoryProvider) {
    return new TiduanProjectCreationAccessViewModel_Factory(subscriptionRepositoryProvider);
  }

  /**
   * Builds the view model directly from a repository the caller already holds, bypassing the
   * provider.
   */
  public static TiduanProjectCreationAccessViewModel newInstance(
      TiduanSubscriptionRepository subscriptionRepository) {
    return new TiduanProjectCreationAccessViewModel(subscriptionRepository);
  }
}
