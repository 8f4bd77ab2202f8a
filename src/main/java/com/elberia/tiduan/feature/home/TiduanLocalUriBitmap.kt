/*
 * Decodes an image from a content or file URI on the IO dispatcher and shows it cropped with
 * Compose. The composable holds a nullable bitmap state that starts empty, and it decodes again
 * whenever the context or URI string changes.
 */
package com.elberia.tiduan.feature.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Yields null when the URI's stream cannot be opened, when BitmapFactory cannot decode the data,
 * or when any step throws. The stream is closed once decoding ends.
 */
private fun decodeLocalUriBitmap(context: Context, uriString: String): Bitmap? {
    return runCatching {
        context.contentResolver.openInputStream(Uri.parse(uriString))?.use { inputStream ->
            BitmapFactory.decodeStream(inputStream)
        }
    }.getOrNull()
}

/** A local photo (content or file URI) filling its box; nothing is drawn until it decodes. */
@Composable
fun TiduanLocalUriImage(uriString: String, modifier: Modifier = Modifier.fillMaxSize()) {
    val context = LocalContext.current
    // The key list keeps a recomposition with the same context and URI from decoding the image
    // again.
    val bitmap by produceState<Bitmap?>(null, context, uriString) {
        value = withContext(Dispatchers.IO) { decodeLocalUriBitmap(context, uriString) }
    }
    bitmap?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop) }
}
