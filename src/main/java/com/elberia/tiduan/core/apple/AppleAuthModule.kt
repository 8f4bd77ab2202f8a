/*
 * Binds the custom-tab launcher as the singleton AppleAuthLauncher, so callers inject only the
 * interface.
 */
package com.elberia.tiduan.core.apple

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class AppleAuthModule {
    @Binds
    @Singleton
    abstract fun bindAppleAuthLauncher(
        launcher: AndroidAppleAuthLauncher,
    ): AppleAuthLauncher
}
