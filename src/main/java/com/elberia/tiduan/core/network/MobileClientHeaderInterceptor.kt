/*
 * Adds the client identification headers to every request, replacing any headers with the same
 * names, before passing it on.
 */
package com.elberia.tiduan.core.network

import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response

class MobileClientHeaderInterceptor @Inject constructor() : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        // Version "1.2" and build 3 are fixed here, so every request carries the same values.
        MobileClientHeaders.build(appVersion = "1.2", appBuild = 3L).forEach { (name, value) ->
            builder.header(name, value)
        }
        return chain.proceed(builder.build())
    }
}
