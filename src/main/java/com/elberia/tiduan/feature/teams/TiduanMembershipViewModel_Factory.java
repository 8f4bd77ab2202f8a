/*
 * Builds TiduanMembershipViewModel instances. create stores providers for
 * TiduanSubscriptionRepository and WeChatPayLauncher, and each get takes one value from each and
 * passes them to newInstance, which calls the two-argument constructor.
 */
package com.elberia.tiduan.feature.teams;

import com.elberia.tiduan.core.tiduan.TiduanSubscriptionRepository;
import com.elberia.tiduan.core.wechat.WeChatPayLauncher;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TiduanMembershipViewModel_Factory implements Factory<TiduanMembershipViewModel> {
  private final Provider<TiduanSubscriptionRepository> subscriptionRepositoryProvider;

  /**
   * Read on every get, next to the subscription repository provider; the two are never combined
   * outside the constructor call.
   */
  private final Provider<WeChatPayLauncher> weChatPayLauncherProvider;

  private TiduanMembershipViewModel_Factory(
      Provider<TiduanSubscriptionRepository> subscriptionRepositoryProvider,
      Provider<WeChatPayLauncher> weChatPayLauncherProvider) {
    this.subscriptionRepositoryProvider = subscriptionRepositoryProvider;
    this.weChatPayLauncherProvider = weChatPayLauncherProvider;
  }

  @Override
  public TiduanMembershipViewModel get() {
    // The subscription repository comes first, matching the constructor's parameter order; each
    // call returns a new view model.
    return newInstance(subscriptionRepositoryProvider.get(), weChatPayLauncherProvider.get());
  }

  public static TiduanMembershipViewModel_Factory create(
      Provider<TiduanSubscriptionRepository> subscriptionRepositoryProvider,
      Provider<WeChatPayLauncher> weChatPayLauncherProvider) {
    return new TiduanMembershipViewModel_Factory(subscriptionRepositoryProvider, weChatPayLauncherProvider);
  }

  /**
   * Static path for callers that already hold both dependencies and need no providers.
   */
  public static TiduanMembershipViewModel newInstance(
      TiduanSubscriptionRepository subscriptionRepository, WeChatPayLauncher weChatPayLauncher) {
    return new TiduanMembershipViewModel(subscriptionRepository, weChatPayLauncher);
  }
}
