/*
 * Pulls a readable message out of a Retrofit HTTP error body that is JSON with "error" and/or
 * "code" fields. Other throwables, missing bodies and bodies that are not a JSON object give null.
 */
package com.elberia.tiduan.core.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

fun Throwable.tiduanApiErrorMessage(): String? {
    val httpException = this as? HttpException ?: return null
    return runCatching {
        // Reading the error body consumes it. Because runCatching is inline, return null here
        // exits the whole function.
        val rawBody = httpException.response()?.errorBody()?.string() ?: return null
        val payload = ApiErrorJson.parseToJsonElement(rawBody).jsonObject
        val code = payload["code"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf(String::isNotEmpty)
        val error = payload["error"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf(String::isNotEmpty)
        when {
            // With both fields, the result looks like "Not found（E404）" with full-width
            // parentheses. A code alone is returned as is, and blank values count as missing.
            error != null && code != null -> "$error（$code）"
            error != null -> error
            else -> code
        }
    }.getOrNull()
}

private val ApiErrorJson = Json { ignoreUnknownKeys = true }
