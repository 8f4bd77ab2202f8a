/*
 * Hilt binding in the singleton component, so each injection of SessionCredentialStore receives
 * the single SecureSessionStore instance.
 */
package com.elberia.tiduan.core.session

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class SessionModule {
    @Binds
    @Singleton
    abstract fun bindSessionCredentialStore(secureSessionStore: SecureSessionStore): SessionCredentialStore
}
