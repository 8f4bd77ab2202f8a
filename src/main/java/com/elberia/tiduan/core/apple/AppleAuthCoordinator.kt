/*
 * Coordinates one in-flight Apple sign-in at a time. A caller registers a state and nonce,
 * receives a deferred, and suspends on it until a callback URL or error message completes it.
 * Starting another request fails the previous deferred. Callback parameters come from both the
 * query and the fragment and are checked for an error, a matching state, an id token and a code,
 * and the optional user JSON is mapped into the shared social payload. Every read or write of the
 * pending slot happens under one lock, and a completion or timeout empties the slot, so a late
 * callback finds nothing to complete.
 */
package com.elberia.tiduan.core.apple

import android.util.Log
import com.elberia.tiduan.core.auth.SocialIDTokenUserNamePayload
import com.elberia.tiduan.core.auth.SocialIDTokenUserPayload
import java.net.URI
import java.net.URLDecoder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Singleton
class AppleAuthCoordinator @Inject constructor(
    private val json: Json,
) {
    private val lock = Any()
    /**
     * Holds the current request's deferred, state and nonce, and is null when nothing is awaited.
     */
    private var pendingAuthorization: PendingAuthorization? = null

    fun beginAuthorization(state: String, nonce: String): CompletableDeferred<AppleAuthorizationResult> {
        val deferred = CompletableDeferred<AppleAuthorizationResult>()

        // Swaps in the new request and returns the old one in a single locked step; the old
        // deferred is completed only after the lock is released.
        val replaced = synchronized(lock) {
            pendingAuthorization.also {
                pendingAuthorization = PendingAuthorization(
                    deferred = deferred,
                    state = state,
                    nonce = nonce,
                )
            }
        }

        replaced?.deferred?.complete(
            AppleAuthorizationResult.Failed("Apple authorization was replaced by a newer request."),
        )

        return deferred
    }

    /**
     * Returns Failed after timeoutMillis. The finally block clears the slot only if it still holds
     * this same deferred, so a newer request registered meanwhile stays intact.
     */
    suspend fun awaitAuthorizationResult(
        deferred: CompletableDeferred<AppleAuthorizationResult>,
        timeoutMillis: Long = AUTHORIZATION_TIMEOUT_MILLIS,
    ): AppleAuthorizationResult = try {
        withTimeout(timeoutMillis) {
            deferred.await()
        }
    } catch (_: TimeoutCancellationException) {
        Log.w(LogTag, "Timed out waiting for Apple authorization callback.")
        AppleAuthorizationResult.Failed("Timed out waiting for Apple authorization callback.")
    } finally {
        clearPending(deferred)
    }

    fun abandonAuthorization(deferred: CompletableDeferred<AppleAuthorizationResult>) {
        clearPending(deferred)
    }

    fun completeFromCallback(callbackUrl: String?) {
        // This snapshot supplies the state and nonce; parsing then runs outside the lock.
        val pending = synchronized(lock) { pendingAuthorization }
        if (pending == null) {
            Log.w(LogTag, "Received Apple callback without a pending authorization.")
            return
        }

        val result = parseCallback(callbackUrl = callbackUrl, pending = pending)
        complete(result)
    }

    fun completeError(message: String) {
        Log.w(LogTag, message)
        complete(AppleAuthorizationResult.Failed(message))
    }

    private fun parseCallback(callbackUrl: String?, pending: PendingAuthorization): AppleAuthorizationResult {
        val parameters = callbackUrl?.toCallbackParameters().orEmpty()
        val error = parameters["error"]?.takeIf { it.isNotBlank() }

        if (error != null) {
            // Both codes map to Cancelled. Any other code gives Failed with a non-blank
            // error_description, or else the raw code; for example, error=invalid_request with no
            // description gives Failed("invalid_request").
            return if (error == "user_cancelled" || error == "access_denied") {
                AppleAuthorizationResult.Cancelled
            } else {
                AppleAuthorizationResult.Failed(
                    parameters["error_description"]?.takeIf { it.isNotBlank() } ?: error,
                )
            }
        }

        // A missing state also fails here, because null never equals the non-null pending state.
        if (parameters["state"] != pending.state) {
            Log.w(LogTag, "Apple callback state did not match pending authorization.")
            return AppleAuthorizationResult.Failed("Apple authorization state did not match.")
        }

        val idToken = parameters["id_token"]?.takeIf { it.isNotBlank() }
        if (idToken == null) {
            return AppleAuthorizationResult.Failed("Apple callback did not include an id token.")
        }

        val authorizationCode = parameters["code"]?.takeIf { it.isNotBlank() }
        if (authorizationCode == null) {
            return AppleAuthorizationResult.Failed("Apple callback did not include an authorization code.")
        }

        // A user value that does not decode as AppleUserPayload gives null and does not fail the
        // result.
        val userPayload = parameters["user"]?.let { decodeAppleUserPayload(it) }

        return AppleAuthorizationResult.Success(
            authorizationCode = authorizationCode,
            idToken = idToken,
            nonce = pending.nonce,
            user = userPayload,
        )
    }

    private fun clearPending(deferred: CompletableDeferred<AppleAuthorizationResult>) {
        synchronized(lock) {
            // The identity check (===) lets only the owner of this deferred clear the slot.
            if (pendingAuthorization?.deferred === deferred) {
                pendingAuthorization = null
            }
        }
    }

    private fun complete(result: AppleAuthorizationResult) {
        // Takes and empties the slot under the lock, so the first completion wins; any later call
        // finds null and does nothing.
        val deferred = synchronized(lock) {
            pendingAuthorization?.deferred.also { pendingAuthorization = null }
        }

        deferred?.complete(result)
    }

    private fun String.toCallbackParameters(): Map<String, String> {
        val uri = runCatching { URI(this) }.getOrNull() ?: return emptyMap()
        // On duplicate keys the fragment wins, because Map plus keeps the right-hand value. An
        // unparsable URL yields no parameters and so fails the state check.
        return parseUrlEncodedParameters(uri.rawQuery) + parseUrlEncodedParameters(uri.rawFragment)
    }

    private fun parseUrlEncodedParameters(value: String?): Map<String, String> {
        if (value.isNullOrBlank()) {
            return emptyMap()
        }

        // Items without "=" are dropped, keys and values are percent-decoded with "+" becoming a
        // space, and a repeated key keeps its last value: "state=a&x&state=c" gives {state=c}.
        return value.split("&")
            .mapNotNull { item ->
                val separatorIndex = item.indexOf("=")
                if (separatorIndex < 0) {
                    null
                } else {
                    item.substring(0, separatorIndex).urlDecoded() to item.substring(separatorIndex + 1).urlDecoded()
                }
            }
            .toMap()
    }

    private fun decodeAppleUserPayload(value: String): SocialIDTokenUserPayload? {
        return runCatching {
            val payload = json.decodeFromString<AppleUserPayload>(value)
            SocialIDTokenUserPayload(
                email = payload.email,
                name = payload.name?.let {
                    SocialIDTokenUserNamePayload(
                        firstName = it.firstName,
                        lastName = it.lastName,
                    )
                },
            )
        }.getOrNull()
    }

    private fun String.urlDecoded(): String = URLDecoder.decode(this, Charsets.UTF_8.name())

    @Serializable
    private data class AppleUserPayload(
        val email: String? = null,
        val name: AppleUserNamePayload? = null,
    )

    @Serializable
    private data class AppleUserNamePayload(
        val firstName: String? = null,
        val lastName: String? = null,
    )

    private data class PendingAuthorization(
        val deferred: CompletableDeferred<AppleAuthorizationResult>,
        val nonce: String,
        val state: String,
    )

    private companion object {
        const val LogTag = "TiduanAppleAuth"
        // 5 * 60 * 1000 = 300000 ms.
        const val AUTHORIZATION_TIMEOUT_MILLIS = 5 * 60 * 1000L
    }
}
