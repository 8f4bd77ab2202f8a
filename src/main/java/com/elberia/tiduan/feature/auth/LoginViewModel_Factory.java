/*
 * Builds LoginViewModel instances for Dagger from providers of the auth session repository and the
 * Apple and WeChat sign-in launchers. create stores the three providers, and each get asks them
 * for values in that order, then passes the values to newInstance, which calls the constructor.
 */
package com.elberia.tiduan.feature.auth;

import com.elberia.tiduan.core.apple.AppleAuthLauncher;
import com.elberia.tiduan.core.auth.AuthSessionRepository;
import com.elberia.tiduan.core.wechat.WeChatAuthLauncher;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<AuthSessionRepository> authSessionRepositoryProvider;

  private final Provider<AppleAuthLauncher> appleAuthLauncherProvider;

  private final Provider<WeChatAuthLauncher> weChatAuthLauncherProvider;

  private LoginViewModel_Factory(Provider<AuthSessionRepository> authSessionRepositoryProvider,
      Provider<AppleAuthLauncher> appleAuthLauncherProvider,
      Provider<WeChatAuthLauncher> weChatAuthLauncherProvider) {
    this.authSessionRepositoryProvider = authSessionRepositoryProvider;
    this.appleAuthLauncherProvider = appleAuthLauncherProvider;
    this.weChatAuthLauncherProvider = weChatAuthLauncherProvider;
  }

  @Override
  public LoginViewModel get() {
    // Values are taken from the providers on every call, so the factory caches nothing itself. A
    // provider that throws stops the call before construction.
    return newInstance(authSessionRepositoryProvider.get(), appleAuthLauncherProvider.get(), weChatAuthLauncherProvider.get());
  }

  public static LoginViewModel_Factory create(
      Provider<AuthSessionRepository> authSessionRepositoryProvider,
      Provider<AppleAuthLauncher> appleAuthLauncherProvider,
      Provider<WeChatAuthLauncher> weChatAuthLauncherProvider) {
    return new LoginViewModel_Factory(authSessionRepositoryProvider, appleAuthLauncherProvider, weChatAuthLauncherProvider);
  }

  /**
   * A caller that already holds all three dependencies can use this static path directly, without
   * providers.
   */
  public static LoginViewModel newInstance(AuthSessionRepository authSessionRepository,
      AppleAuthLauncher appleAuthLauncher, WeChatAuthLauncher weChatAuthLauncher) {
    return new LoginViewModel(authSessionRepository, appleAuthLauncher, weChatAuthLauncher);
  }
}
