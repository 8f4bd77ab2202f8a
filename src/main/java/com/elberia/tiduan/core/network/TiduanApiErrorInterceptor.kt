/*
 * Passes each request on and turns a 426 response into a thrown UpdateRequired. Every other
 * response is returned unchanged.
 */
package com.elberia.tiduan.core.network

import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response

class TiduanApiErrorInterceptor @Inject constructor() : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // 426 Upgrade Required: the server rejects this client version.
        if (response.code == 426) {
            // The response is closed before throwing because the caller never receives it to close
            // it.
            response.close()
            throw TiduanApiError.UpdateRequired()
        }
        return response
    }
}
