/*
 * Checks that TiduanCheckInRepository.resolveFiles cleans its file ids before calling the API. The
 * proxy answers resolveFiles with an empty response and records the request body. Any other API
 * method fails the check.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.file.BatchResolveFilesInput
import com.elberia.tiduan.core.file.BatchResolveFilesResponse
import com.elberia.tiduan.core.network.TiduanApiService
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class TiduanCheckInRepositoryTest {
    private val sent = mutableListOf<Any?>()

    // Answers resolveFiles with an empty response and records each request body.
    private val api = Proxy.newProxyInstance(
        TiduanApiService::class.java.classLoader,
        arrayOf(TiduanApiService::class.java),
    ) { _, method, args ->
        sent += args?.first()
        check(method.name == "resolveFiles") { "Unexpected call ${method.name}" }
        BatchResolveFilesResponse(files = emptyList())
    } as TiduanApiService

    @Test
    fun resolveFilesSendsTrimmedDistinctIdsAndSkipsTheCallWhenNoneRemain() = runBlocking {
        val repository = TiduanCheckInRepository(api)
        // Spaces are trimmed and blank ids dropped, and a duplicate left after trimming is
        // removed, keeping first-seen order.
        repository.resolveFiles(listOf(" a", "a", " ", "b"))
        // With no ids left after trimming, the empty response comes back without an API call.
        assertEquals(BatchResolveFilesResponse(emptyList()), repository.resolveFiles(listOf(" ", "")))
        // Only the first call reached the API, carrying a and b.
        assertEquals(listOf<Any?>(BatchResolveFilesInput(listOf("a", "b"))), sent)
    }
}
