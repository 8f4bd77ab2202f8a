/*
 * Hilt module that binds both WeChat launcher interfaces to their Android implementations as
 * singletons in the application component, so every injection of either interface gets one shared
 * instance.
 */
package com.elberia.tiduan.core.wechat

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class WeChatAuthModule {
    @Binds
    @Singleton
    abstract fun bindWeChatAuthLauncher(
        launcher: AndroidWeChatAuthLauncher
    ): WeChatAuthLauncher

    @Binds
    @Singleton
    abstract fun bindWeChatPayLauncher(
        launcher: AndroidWeChatPayLauncher
    ): WeChatPayLauncher
}
