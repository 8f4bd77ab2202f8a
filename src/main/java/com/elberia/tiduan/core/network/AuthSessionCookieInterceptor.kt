package com.elberia.tiduan.core.network

import com.elberia.tiduan.core.session.SessionCredentialStore
import javax.inject.Inject
import javax.inject.Provider
import okhttp3.Cookie
import okhttp3.Interceptor
import okhttp3.Response

class AuthSessionCookieInterceptor @Inject constructor(
    private val sessionCredentialStoreProvider: Provider<SessionCredentialStore>,
) : Interceptor {
    constructor(sessionCredentialStore: SessionCredentialStore) : this(
        sessionCredentialStoreProvider = Provider { sessionCredentialStore },
    )

    override fun intercept(chain: Interceptor.Chain): Response {
        // The store is looked up on each request, not at construction.
        val sessionCredentialStore = sessionCredentialStoreProvider.get()
        val requestBuilder = chain.request().newBuilder()
        sessionCredentialStore.loadCookieHeader()?.let { cookieHeader ->
            requestBuilder.header("Cookie", cookieHeader)
        }
        val response = chain.proceed(requestBuilder.build())
        // A 401 clears the stored cookie header and saves nothing from this response.
        if (response.code == 401) {
            sessionCredentialStore.clearCookieHeader()
            return response
        }

        // Cookies set by the response are joined as "a=1; b=2" and replace the stored header. A
        // response that sets none leaves it as is.
        val responseCookieHeader = Cookie.parseAll(response.request.url, response.headers)
            .joinToString("; ") { cookie -> "${cookie.name}=${cookie.value}" }
        if (responseCookieHeader.isNotBlank()) {
            sessionCredentialStore.saveCookieHeader(responseCookieHeader)
        }
        return response
    }
}
