/*
 * Downloads an image from a URL and decodes it into a bitmap, yielding null when opening, reading
 * or decoding fails.
 */
package com.elberia.tiduan.feature.home

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.net.URL

private suspend fun loadRemoteRecordImage(url: String): Bitmap? = runCatching {
    URL(url).openStream().use { stream ->
        BitmapFactory.decodeStream(stream)
    }
}.getOrNull()
