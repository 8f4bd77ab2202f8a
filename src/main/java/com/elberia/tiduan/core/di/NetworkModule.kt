package com.elberia.tiduan.core.di

import com.elberia.tiduan.core.network.AuthSessionCookieInterceptor
import com.elberia.tiduan.core.network.MobileClientHeaderInterceptor
import com.elberia.tiduan.core.network.TiduanApiErrorInterceptor
import com.elberia.tiduan.core.network.TiduanApiService
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    /**
     * The server the app talks to. A run points it elsewhere with the system property
     * tiduan.api.baseUrl (for example http://127.0.0.1:8080/).
     */
    private const val BaseUrlProperty = "tiduan.api.baseUrl"
    private const val DefaultBaseUrl = "https://app.example/"

    @Provides
    @Singleton
    fun provideOkHttpClient(
        mobileClientHeaderInterceptor: MobileClientHeaderInterceptor,
        authSessionCookieInterceptor: AuthSessionCookieInterceptor,
        tiduanApiErrorInterceptor: TiduanApiErrorInterceptor,
    ): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(mobileClientHeaderInterceptor)
            .addInterceptor(authSessionCookieInterceptor)
            .addInterceptor(tiduanApiErrorInterceptor)
            .build()
    }

    @Provides
    @Singleton
    fun provideRetrofit(
        okHttpClient: OkHttpClient,
        json: Json,
    ): Retrofit {
        return Retrofit.Builder()
            .baseUrl(System.getProperty(BaseUrlProperty) ?: DefaultBaseUrl)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }

    @Provides
    @Singleton
    fun provideTiduanApiService(retrofit: Retrofit): TiduanApiService {
        return retrofit.create(TiduanApiService::class.java)
    }
}
