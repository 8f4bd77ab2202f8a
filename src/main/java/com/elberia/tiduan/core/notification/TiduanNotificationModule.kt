package com.elberia.tiduan.core.notification

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class TiduanNotificationModule {
    /**
     * The home page, the team pages and the alarm receiver share the one local scheduler.
     */
    @Binds
    @Singleton
    abstract fun bindCheckInReminderScheduler(
        scheduler: TiduanCheckInLocalReminderScheduler,
    ): TiduanCheckInReminderScheduler
}
