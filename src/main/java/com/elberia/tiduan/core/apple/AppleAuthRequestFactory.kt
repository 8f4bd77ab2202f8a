/*
 * Builds Apple authorization requests. It validates the client id and redirect URI, derives the
 * web origin from the redirect, generates a random state and nonce, and encodes these with fixed
 * parameters into the authorize URL's query. Any invalid input yields null.
 */
package com.elberia.tiduan.core.apple

import java.net.URI
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Locale

object AppleAuthRequestFactory {
    /**
     * Every character here is URL-unreserved, so the tokens pass through urlEncoded unchanged.
     */
    private const val RandomTokenAlphabet =
        "0123456789ABCDEFGHIJKLMNOPQRSTUVXYZabcdefghijklmnopqrstuvwxyz-._"
    private const val RandomTokenLength = 32

    fun build(
        clientId: String,
        redirectUri: String,
        random: SecureRandom = SecureRandom(),
    ): AppleAuthRequest? {
        // Surrounding whitespace is trimmed, and a blank value gives null.
        val normalizedClientId = clientId.trim().takeIf(String::isNotEmpty) ?: return null
        val normalizedRedirectUri = redirectUri.trim().takeIf(String::isNotEmpty) ?: return null
        // A redirect that is not https, or that has no host, is rejected here, before any random
        // tokens are drawn.
        val origin = normalizedRedirectUri.webOriginOrNull() ?: return null
        val state = random.randomUrlSafeToken()
        val nonce = random.randomUrlSafeToken()

        return AppleAuthRequest(
            authorizationUrl = authorizationUrl(
                clientId = normalizedClientId,
                redirectUri = normalizedRedirectUri,
                origin = origin,
                state = state,
                nonce = nonce,
            ),
            nonce = nonce,
            state = state,
        )
    }

    /**
     * When called directly, the default origin turns an unparseable or non-https redirect into an
     * empty origin parameter instead of null.
     */
    fun authorizationUrl(
        clientId: String,
        redirectUri: String,
        origin: String = redirectUri.webOriginOrNull().orEmpty(),
        state: String,
        nonce: String,
    ): String {
        // URLEncoder writes spaces as plus signs, so "code id_token" is sent as code+id_token and
        // "name email" as name+email.
        val query = listOf(
            "client_id" to clientId,
            "redirect_uri" to redirectUri,
            "origin" to origin,
            "response_type" to "code id_token",
            "response_mode" to "form_post",
            "scope" to "name email",
            "state" to state,
            "nonce" to nonce,
        ).joinToString(separator = "&") { (key, value) ->
            "${key.urlEncoded()}=${value.urlEncoded()}"
        }

        return "https://appleid.apple.com/auth/authorize?$query"
    }

    private fun SecureRandom.randomUrlSafeToken(): String {
        return buildString(RandomTokenLength) {
            repeat(RandomTokenLength) {
                // Each of the 32 characters is picked by a uniform random index into the alphabet.
                append(RandomTokenAlphabet[nextInt(RandomTokenAlphabet.length)])
            }
        }
    }

    private fun String.webOriginOrNull(): String? {
        val uri = runCatching { URI(this) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "https") return null

        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (host.isBlank()) return null

        val port = uri.port
        return buildString {
            append(scheme)
            append("://")
            append(host)
            if (port >= 0) {
                append(':')
                append(port)
            }
        }
    }

    private fun String.urlEncoded(): String {
        return URLEncoder.encode(this, Charsets.UTF_8.name())
    }
}
