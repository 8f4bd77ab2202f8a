/*
 * Application class that serves as Hilt's root and as Coil's singleton image loader factory. When
 * Coil asks for a loader, it builds one that caches on disk in the cover-image directory and
 * fetches over the network through the injected OkHttpClient.
 */
package com.elberia.tiduan

import android.app.Application
import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.disk.directory
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.elberia.tiduan.core.cache.tiduanCoverImageCacheDirectory
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import okhttp3.OkHttpClient

@HiltAndroidApp(Application::class)
class TiduanApplication : Hilt_TiduanApplication(), SingletonImageLoader.Factory {
    /**
     * Hilt injects this field in the generated base class. newImageLoader reads it, so the loader
     * has to be built after the application has been injected.
     */
    @Inject
    lateinit var okHttpClient: OkHttpClient

    override fun newImageLoader(context: Context): ImageLoader {
        return ImageLoader.Builder(context)
            .diskCache {
                DiskCache.Builder()
                    .directory(tiduanCoverImageCacheDirectory(context))
                    .build()
            }
            .components {
                // Sends Uri requests through the injected client, so image downloads share its
                // configuration.
                add(
                    OkHttpNetworkFetcherFactory(callFactory = okHttpClient),
                    Uri::class,
                )
            }
            .build()
    }
}
