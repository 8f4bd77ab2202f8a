package com.elberia.tiduan.feature.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/**
 * Returns null on a bad URI, an unopenable stream or a failed decode, and never throws.
 */
private fun decodeLocalUriBitmap(context: Context, uriString: String): Bitmap? {
    return runCatching {
        context.contentResolver.openInputStream(Uri.parse(uriString))?.use { inputStream ->
            BitmapFactory.decodeStream(inputStream)
        }
    }.getOrNull()
}
