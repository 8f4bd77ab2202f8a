/*
 * Adds the stored session cookie header to each outgoing request. Afterwards it either clears the
 * stored header on a 401 or saves back any cookies the response sets. The store is fetched from
 * the Provider on every call, not held. The second constructor wraps one fixed store in a
 * Provider.
 */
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
        val sessionCredentialStore = sessionCredentialStoreProvider.get()
        val requestBuilder = chain.request().newBuilder()
        // The header is set only when a stored value exists. header() replaces any Cookie header
        // the request already carried.
        sessionCredentialStore.loadCookieHeader()?.let { cookieHeader ->
            requestBuilder.header("Cookie", cookieHeader)
        }
        val response = chain.proceed(requestBuilder.build())
        // On 401 the stored cookies are dropped and nothing from this response is saved.
        if (response.code == 401) {
            sessionCredentialStore.clearCookieHeader()
            return response
        }

        // Cookies set by the response are merged by name into the stored header, joined as
        // "a=1; b=2". A response that sets none leaves it as is.
        val responseCookies = Cookie.parseAll(response.request.url, response.headers)
        if (responseCookies.isNotEmpty()) {
            // The insertion-ordered map keeps stored cookies in their order, and a name the
            // response sets again keeps its place. For example, stored "a=1; b=2" plus response
            // cookies b=3 and c=4 gives "a=1; b=3; c=4".
            val mergedCookies = LinkedHashMap<String, String>()
            sessionCredentialStore.loadCookieHeader()?.split(";")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.forEach { pair -> mergedCookies[pair.substringBefore("=")] = pair }
            responseCookies.forEach { cookie -> mergedCookies[cookie.name] = "${cookie.name}=${cookie.value}" }
            sessionCredentialStore.saveCookieHeader(mergedCookies.values.joinToString("; "))
        }
        return response
    }
}
