/*
 * Wires one simulated app install: the in-memory store feeds the cookie interceptor and the auth
 * repository, the client feeds Retrofit and the file repository, and all repositories share one
 * API. The base URL is set as a JVM-wide system property before the API is made, so each new
 * device sets it again for the whole process.
 */
package com.elberia.tiduan.stubs

import com.elberia.tiduan.core.auth.AuthSessionRepository
import com.elberia.tiduan.core.auth.AuthSessionRepository_Factory
import com.elberia.tiduan.core.config.MobileCompatibilityRepository_Factory
import com.elberia.tiduan.core.di.NetworkModule
import com.elberia.tiduan.core.di.NetworkModule_ProvideOkHttpClientFactory
import com.elberia.tiduan.core.di.NetworkModule_ProvideTiduanApiServiceFactory
import com.elberia.tiduan.core.di.StorageModule
import com.elberia.tiduan.core.file.TiduanFileRepository_Factory
import com.elberia.tiduan.core.network.AuthSessionCookieInterceptor_Factory
import com.elberia.tiduan.core.network.MobileClientHeaderInterceptor_Factory
import com.elberia.tiduan.core.network.TiduanApiErrorInterceptor_Factory
import com.elberia.tiduan.core.session.SessionCredentialStore
import com.elberia.tiduan.core.team.TeamRepository
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository_Factory
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectRepository_Factory
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionRepository_Factory
import com.elberia.tiduan.stubs.server.StandInServer
import java.time.Instant

/**
 * One phone running the app against the stand-in server: the app's own network graph (NetworkModule
 * providers and the shipped factories), with an in-memory credential store in place of the device's
 * encrypted one.
 */
class StandInDevice(val server: StandInServer) {
    val store = object : SessionCredentialStore {
        var cookie: String? = null
        var deviceId: String? = null
        override fun loadCookieHeader() = cookie
        override fun saveCookieHeader(cookieHeader: String) { cookie = cookieHeader }
        override fun clearCookieHeader() { cookie = null }
        override fun loadPhoneVerificationDeviceId() = deviceId
        override fun savePhoneVerificationDeviceId(deviceId: String) { this.deviceId = deviceId }
        override fun clearPhoneVerificationDeviceId() { deviceId = null }
    }
    val client = NetworkModule_ProvideOkHttpClientFactory.provideOkHttpClient(
        MobileClientHeaderInterceptor_Factory.newInstance(),
        AuthSessionCookieInterceptor_Factory.newInstance { store },
        TiduanApiErrorInterceptor_Factory.newInstance(),
    )
    val api = System.setProperty("tiduan.api.baseUrl", server.baseUrl).let {
        NetworkModule_ProvideTiduanApiServiceFactory.provideTiduanApiService(NetworkModule.provideRetrofit(client, StorageModule.provideJson()))
    }
    val auth: AuthSessionRepository = AuthSessionRepository_Factory.newInstance(api) { store }
    val teams = TeamRepository(api)
    val checkIns = TiduanCheckInRepository_Factory.newInstance(api)
    val projects = TiduanExerciseProjectRepository_Factory.newInstance(api)
    val files = TiduanFileRepository_Factory.newInstance(api, client)
    val subscriptions = TiduanSubscriptionRepository_Factory.newInstance(api)
    val compatibility = MobileCompatibilityRepository_Factory.newInstance(api)

    /** The code the stand-in's SMS log shows for this phone. */
    fun lastCode(phone: String): String = synchronized(server.state) { server.state.challenges.last { it.phone == phone }.code }

    suspend fun signIn(phone: String) = auth.run {
        sendPhoneSignInCode(phone)
        signInWithPhone(phone, lastCode(phone))
    }
}

/** Test-only: what a payment provider's notice would do, which the stand-in itself never does. */
fun StandInServer.markOrderPaid(purchaseId: String) = synchronized(state) {
    state.orders.values.first { it.purchaseId == purchaseId }.apply { status = "paid"; paidAt = Instant.now() }
}
