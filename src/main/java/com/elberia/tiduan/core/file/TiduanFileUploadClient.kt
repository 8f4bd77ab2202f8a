/*
 * Builds an OkHttpClient for long uploads from a base client, with the same twenty-minute call,
 * read and write timeouts. It also wraps a request body so that it reports upload progress, but
 * only when a handler is given.
 */
package com.elberia.tiduan.core.file

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.RequestBody

/**
 * 20 × 60 = 1200 seconds.
 */
private const val TiduanLongUploadTimeoutSeconds = 20L * 60L

fun tiduanLongUploadOkHttpClient(baseClient: OkHttpClient): OkHttpClient =
    baseClient.newBuilder()
        .callTimeout(TiduanLongUploadTimeoutSeconds, TimeUnit.SECONDS)
        .readTimeout(TiduanLongUploadTimeoutSeconds, TimeUnit.SECONDS)
        .writeTimeout(TiduanLongUploadTimeoutSeconds, TimeUnit.SECONDS)
        .build()

internal fun okhttp3.RequestBody.withUploadProgress(
    contentLength: Int,
    progressHandler: ((Double) -> Unit)?,
): okhttp3.RequestBody =
    if (progressHandler == null) {
        this
    } else {
        // The caller's contentLength becomes the divisor for progress fractions. The wrapper still
        // reports the delegate's own length to OkHttp.
        TiduanProgressRequestBody(
            contentLength = contentLength.toLong(),
            delegate = this,
            progressHandler = progressHandler,
        )
    }
